/*
 * Holds state that lives for the whole JVM and is shared by every test class: the API server,
 * started on first use, and one controller for the app's VPN service together with a running start
 * id. runStartedServices drains the intents the app passed to startService and feeds them to that
 * one instance. reset drops the instance when a new test brings a new application. screen renders
 * the semantics trees for printing and for failure messages.
 */
package app.elteto.vpn

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stubs.ApiServer

// What the tests and the start command share: the stand-in API server on this machine (the port the
// app's settings name), the services the app starts, run as Android would run them, and the screen
// as text.
object TestHost {
    val server: ApiServer by lazy { ApiServer().also { it.start() } }

    private var service: ServiceController<EltetoVpnService>? = null
    private var startId = 0

    /** Runs the services the app asked for: one EltetoVpnService instance, a start command per intent. */
    fun runStartedServices(): Intent? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var last: Intent? = null
        while (true) {
            val intent = app.nextStartedService ?: break
            // The service is created only for the first intent. Later intents, even with other
            // extras, reach the same instance through onStartCommand, and startId keeps counting
            // across calls.
            val controller = service ?: Robolectric.buildService(EltetoVpnService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            last = intent
        }
        // The last intent run, or null when nothing was queued.
        return last
    }

    fun vpnService(): EltetoVpnService? = service?.get()

    /** Forgets the service of an earlier test (each test has a new application). */
    fun reset() {
        service = null
        ShadowLooper.idleMainLooper()
    }

    /** The text, edit fields, labels and switches of every window, one line each, indented by depth. */
    fun screen(rule: SemanticsNodeInteractionsProvider): String = buildString {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { "<$it>" },
            )
            if (parts.isNotEmpty()) appendLine("  ".repeat(depth) + parts.joinToString(" "))
            // A node with nothing to show does not indent its children, so wrapper layouts leave
            // no empty levels.
            node.children.forEach { walk(it, if (parts.isNotEmpty()) depth + 1 else depth) }
        }
        // Each window, a dialog included, is its own root; the unmerged tree keeps the texts of
        // buttons and rows apart.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
    }
}
