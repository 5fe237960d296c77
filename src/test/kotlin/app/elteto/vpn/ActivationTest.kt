/*
 * Drives the activation screen end to end against the local API server: a malformed key is
 * rejected before any request, an unknown key is refused by the server, and the real key, typed in
 * lower case with spaces, is accepted. A counting wrapper around Accounts.api shows how many
 * activations actually reach the server.
 */
package app.elteto.vpn

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() = Kit.startServer()
    }

    @Test fun keyIsNormalizedCheckedActivatedAndKeptAcrossRestart() {
        val key = Kit.register().getString("key")
        val real = Accounts.api
        var sent = 0
        // Delegation with by real forwards every AccountApi call unchanged; only activate is
        // overridden, to count each request before passing it on.
        Accounts.api = object : AccountApi by real {
            override fun activate(key: String, onResult: (Result<String>) -> Unit) { sent++; real.activate(key, onResult) }
        }
        // The field normalizes as it is typed: upper case, with spaces turned into dashes.
        Kit.type(rule, "el7tq k4m")
        rule.onNodeWithText("EL7TQ-K4M").assertExists()
        Kit.click(rule, "Активировать")
        rule.onNodeWithText("Неверный формат ключа").assertExists()
        assertEquals(0, sent)

        Kit.type(rule, "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE")
        Kit.click(rule, "Активировать")
        Kit.waitText(rule, "Ключ не найден")

        Kit.type(rule, key.lowercase().replace('-', ' '))
        Kit.click(rule, "Активировать")
        Kit.waitMain(rule)
        // Only the unknown key and the real key were sent; the malformed one never left the
        // device.
        assertEquals(2, sent)
        assertEquals(key, SecureStore.get(Kit.ctx, "activation_key"))
        assertNotNull(Session.token(Kit.ctx))

        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Меню").assertExists()
        rule.onAllNodesWithText("Введите ключ активации").assertCountEquals(0)
    }
}
