/*
 * Tests the in-app update offer against the update entry the server returns, which each test sets
 * before MainActivity starts. The prompt's progress, error and dismissal live in UpdateState,
 * which outlives the activity, so they are cleared before every test. The install path is checked
 * through the activities started and the file written to the cache.
 */
package app.elteto.vpn

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    // Before MainActivity starts, as its UpdatePrompt asks at once: a newer build, whose APK the
    // server lacks for the failed-download test.
    @get:Rule(order = 0) val offer = TestRule { base, test ->
        offer(2, if (test.methodName.startsWith("failed")) "/v1/app/missing.apk" else "/v1/app/update.apk")
        base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() { TestHost.server }
    }

    private fun offer(versionCode: Int, apkUrl: String) {
        // Changes the JSON the server answers with; put returns the same object, so both fields
        // are set on it.
        TestHost.server.update.put("version_code", versionCode).put("apk_url", apkUrl)
    }

    @Before fun freshPrompt() {
        UpdateState.dismissed = false
        UpdateState.progress = null
        UpdateState.error = null
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun updateAsksForInstallPermissionThenDownloadsAndInstalls() {
        waitFor("Доступно обновление 1.1.0")
        // Without install permission, Обновить first sends the user to the unknown-apps setting
        // for this package.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        rule.onNodeWithText("Обновить").performClick()
        waitFor("Разрешите Elteto устанавливать приложения")
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:app.elteto.vpn", settings.dataString)

        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Обновить").performClick()
        waitFor("Установка…")
        // The download runs in the background; the install intent appears only once it finishes.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://app.elteto.vpn.fileprovider/updates/elteto-2.apk", install.dataString)
        // The file must hold 256 × 1024 = 262 144 bytes and is named after version code 2, as the
        // URI shows.
        assertEquals(256 * 1024L, rule.activity.cacheDir.resolve("updates/elteto-2.apk").length())
    }

    @Test fun failedDownloadShowsItsMessageAndGivesTheButtonsBack() {
        waitFor("Доступно обновление")
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Обновить").performClick()
        waitFor("Не удалось скачать обновление (404)")
        rule.onNodeWithText("Позже").performClick()
        rule.waitForIdle()
        // Pressing Позже after the error closes the prompt, leaving nothing on screen that
        // mentions the update.
        assertEquals(0, rule.onAllNodesWithText("Доступно обновление", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun checkOffersOnlyANewerBuild() {
        assertEquals("1.1.0", Updater.check(rule.activity)?.versionName)
        // Version code 1 is not newer than the installed build, so check returns null.
        offer(1, "/v1/app/update.apk")
        assertNull(Updater.check(rule.activity))
    }
}
