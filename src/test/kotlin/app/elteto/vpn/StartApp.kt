/*
 * Runs the app as an interactive script rather than as a check. It starts the API server once,
 * lets the first screen settle for two tenths of a second and prints it. It then performs each
 * step from the steps property and prints the screen again after a one-second settle. Consent and
 * install permission are granted by changing Robolectric's shadows, not by touching system
 * screens. Nothing is asserted: an unknown step name, a step whose node is not found, or an email
 * with no code ends the run with an exception.
 */
package app.elteto.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The start command (README): MainActivity under Robolectric, the host here, against the stand-in API
 * server; it prints what the screen shows, then follows the steps of -Dsteps ("step;step;…") and
 * prints the screen after each: click:TEXT (a text or an icon's description; the topmost match,
 * so a dialog's button wins), power (the round connect button), type:TEXT (the first edit field),
 * code:EMAIL (the code the server "mailed"), consent (accepts the system dialog the app opened:
 * VPN consent stays given for the rest of the run, as on a device, and the "install unknown apps"
 * screen allows installs for the app), link:URL (hands an invite link to the running app),
 * wait:SECONDS (the app's and the device's clocks advance alike). The services the app starts are
 * run as Android would run them. Not part of `mvn test`: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Reading the lazy property is what starts the server.
        @BeforeClass @JvmStatic fun server() { TestHost.server }
    }

    @Test fun start() {
        settle(2)
        println("== start ==\n" + TestHost.screen(rule))
        // With no steps property the list is empty and only the start screen prints; blank entries
        // between semicolons are skipped.
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "click" -> rule.onAllNodes(hasText(arg) or hasContentDescription(arg)).run { get(fetchSemanticsNodes().size - 1) }
                    .apply { runCatching { performScrollTo() } }.performClick()
                "power" -> rule.onAllNodes(SemanticsMatcher("round button") {
                    it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                        it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
                })[0].performClick()
                "type" -> rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(arg)
                "code" -> rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(TestHost.server.outbox.getValue(arg))
                "consent" -> shadowOf(rule.activity).nextStartedActivityForResult?.let {
                    if (it.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
                    } else {
                        // Clearing the prepare result makes later prepare calls return null, so
                        // the app treats consent as already given.
                        if (VpnService.prepare(rule.activity)?.filterEquals(it.intent) == true) ShadowVpnService.setPrepareResult(null)
                        shadowOf(rule.activity).receiveResult(it.intent, Activity.RESULT_OK, null)
                    }
                }
                "link" -> rule.runOnUiThread {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                }
                "wait" -> settle(arg.toInt() * 10)
                else -> error("unknown step: $step")
            }
            settle(10)
            println("== $step ==\n" + TestHost.screen(rule))
        }
    }

    /** Lets background work and the main thread run for [ticks] tenths of a second, and the app's services start. */
    private fun settle(ticks: Int) = repeat(ticks) {
        // The real sleep gives the app's background threads time to run. The Compose clock and the
        // system clock then move by the same 100 ms, so timers on each stay in step.
        Thread.sleep(100)
        rule.mainClock.advanceTimeBy(100)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        rule.waitForIdle()
        TestHost.runStartedServices()
    }
}
