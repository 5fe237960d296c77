package app.elteto.vpn

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject

/** What the account tests share: accounts made through the stand-in server's HTTP API, and UI steps that wait for it. */
object Kit {
    const val BASE = "http://127.0.0.1:8787"
    const val DEMO = "EL7TQ-K4MNP-W9XRD-3HVBC-Z6SUA"
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-in server once per JVM, with no newer build on offer (no update dialog). */
    fun startServer() { TestHost.server.update.put("version_code", 1) }

    fun email() = "u${System.nanoTime()}@test.example"

    /** A new e-mailed account, as {key, owner_ticket}. */
    fun register(ref: String? = null, email: String = email()): JSONObject {
        Api.baseUrl = BASE
        Api.post("/v1/auth/register/request", JSONObject().put("email", email))
        val body = JSONObject().put("email", email).put("code", TestHost.server.outbox.getValue(email))
        ref?.let { body.put("ref", it) }
        return Api.post("/v1/auth/register/verify", body)
    }

    /** Binds another device (not the app's) to [key]; returns its token. */
    fun device(key: String, name: String): String = Api.post("/v1/devices/activate",
        JSONObject().put("key", key).put("device_id", "kit${System.nanoTime()}").put("device_name", name)).getString("device_token")

    /** An account one friend has joined through its invite; returns its key and another device's token. */
    fun inviterWithFriend(): Pair<String, String> {
        val key = register().getString("key")
        val token = device(key, "Tablet")
        register(ref = Api.get("/v1/referral", token).getString("link").substringAfterLast('/'))
        return key to token
    }

    fun waitText(rule: ComposeTestRule, text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitMain(rule: ComposeTestRule) = rule.waitUntil(10_000) {
        rule.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls to the text first where it scrolls (not in dialogs): the screen is small and clicks land only inside it. */
    fun click(rule: ComposeTestRule, text: String) {
        val node = rule.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(rule: ComposeTestRule, text: String) { rule.onNode(hasSetTextAction()).performTextReplacement(text) }

    /** Activates [key] on the activation screen and waits for the main screen. */
    fun signIn(rule: ComposeTestRule, key: String) {
        type(rule, key)
        click(rule, "Активировать")
        waitMain(rule)
    }

    fun openPage(rule: ComposeTestRule, title: String) {
        rule.onNodeWithContentDescription("Меню").performClick()
        click(rule, title)
    }
}
