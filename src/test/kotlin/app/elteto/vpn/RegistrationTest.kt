/*
 * Runs registration through the UI: an email gets a code from the server's outbox, the code
 * creates a key, and the key and session are stored before the main screen opens. One test swaps
 * in FakeAccountApi, whose fixed code works without the server. Another opens registration from an
 * invite link and checks that the invite is spent.
 */
package app.elteto.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RegistrationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() = Kit.startServer()
    }

    // Referral.opened lives as long as the JVM; left above 0 it would open registration in later tests.
    @After fun forgetInvite() { Referral.opened = 0 }

    /**
     * Waits for the confirmation line, so the code is in the server's outbox before it is read.
     */
    private fun sendCode(email: String) {
        Kit.type(rule, email)
        Kit.click(rule, "Получить код")
        Kit.waitText(rule, "Мы отправили код на $email")
    }

    private fun confirm(code: String) {
        Kit.type(rule, code)
        Kit.click(rule, "Подтвердить")
    }

    @Test fun emailAndCodeCreateAKeyAndOpenTheMainScreen() {
        Kit.click(rule, "У меня ещё нет ключа — где его взять?")
        Kit.type(rule, "no-address")
        Kit.click(rule, "Получить код")
        rule.onNodeWithText("Проверьте адрес почты").assertExists()

        val email = Kit.email()
        sendCode(email)
        val code = TestHost.server.outbox.getValue(email)
        // Picks a wrong code that surely differs from the real one.
        confirm(if (code == "000000") "111111" else "000000")
        Kit.waitText(rule, "Неверный код")
        confirm(code)
        Kit.waitText(rule, "Ваш ключ")
        val key = SecureStore.get(Kit.ctx, "activation_key")!!
        rule.onNodeWithText(key).assertExists()
        assertNotNull(Session.token(Kit.ctx))
        Kit.click(rule, "Продолжить")
        Kit.waitMain(rule)
    }

    @Test fun testModeTakesCode123456() {
        Accounts.api = FakeAccountApi
        Kit.click(rule, "У меня ещё нет ключа — где его взять?")
        rule.onNodeWithText("Тестовый режим", substring = true).assertExists()
        sendCode(Kit.email())
        confirm(FakeAccountApi.TEST_CODE)
        Kit.waitText(rule, "Ваш ключ")
        assertEquals("fake-token", Session.token(Kit.ctx))
        Kit.click(rule, "Продолжить")
        Kit.waitMain(rule)
    }

    @Test fun inviteLinkOpensRegistrationAndIsSentOnceAsRef() {
        val inviter = Kit.register().getString("key")
        val token = Kit.device(inviter, "Tablet")
        val invite = Api.get("/v1/referral", token).getString("link").substringAfterLast('/')
        // Rewrites the code in lower case and in dash-joined groups of three; for example, ABCDEF
        // becomes abc-def. Referral.pending must still hold the original, so the app normalizes
        // the code back.
        val link = Uri.parse("elteto://invite/" + invite.lowercase().chunked(3).joinToString("-"))
        rule.runOnUiThread {
            // Delivered as a new intent to the running activity, the way a link reaches an app
            // that is already open.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, link))
        }
        Kit.waitText(rule, "Вас пригласил друг", substring = true)
        assertEquals(invite, Referral.pending(Kit.ctx))

        val email = Kit.email()
        sendCode(email)
        confirm(TestHost.server.outbox.getValue(email))
        Kit.waitText(rule, "Ваш ключ")
        // After registration the pending invite is cleared, and the inviter's count shows exactly
        // one friend.
        assertNull(Referral.pending(Kit.ctx))
        assertEquals(1, Api.get("/v1/referral", token).getInt("friends"))
    }
}
