/*
 * With nothing stored, MainActivity opens on the activation prompt, found here by its heading
 * text.
 */
package app.elteto.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun withNoStoredKeyTheActivationScreenShows() {
        rule.onNodeWithText("Введите ключ активации").assertIsDisplayed()
    }
}
