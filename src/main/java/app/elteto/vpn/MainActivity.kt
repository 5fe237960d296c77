package app.elteto.vpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    // An invite link can arrive while the activity is already running,
    // not only on a cold start.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openInvite(intent)
    }

    /**
     * Hand the intent's link to [Referral] and count it as opened when it was handled.
     */
    private fun openInvite(intent: Intent?) {
        if (Referral.handleLink(this, intent?.data)) Referral.opened++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are set up before setContent composes the screen.
        Accounts.init(applicationContext)
        ServerConfig.init(applicationContext)
        // Skipped on recreation so the launch link is not handled and counted twice.
        if (savedInstanceState == null) openInvite(intent)
        setContent { VpnScreen() }
    }
}
