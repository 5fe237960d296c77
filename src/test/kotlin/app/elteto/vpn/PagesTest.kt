/*
 * Checks the tariffs, invite and notice pages against the local API server, signing in through the
 * UI with a fresh account, the demo key or an inviter that already has a friend. Api is called
 * directly with tokens to prepare server state and to confirm what the app sent. Api.baseUrl is
 * shared by the whole JVM, so a test that changes it restores it in a finally block.
 */
package app.elteto.vpn

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() = Kit.startServer()
    }

    /**
     * From a page, a back press returns to the menu, which stays open, so later items are clicked
     * directly rather than through openPage.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun tariffsShowEachPeriodsPricesAndTheCurrentPlanAndAFailedLoad() {
        Kit.signIn(rule, Kit.register().getString("key"))
        Kit.openPage(rule, "Тарифы")
        Kit.waitText(rule, "1 устройство")
        listOf("3 устройства", "5 устройств", "199 ₽ в месяц", "1 мес.", "\u221210%", "\u221225%", "Оплатить 199 ₽")
            .forEach { rule.onNodeWithText(it).assertExists() }
        Kit.waitText(rule, "Действует до", substring = true)
        rule.onNodeWithText("До 3", substring = true).assertExists()
        Kit.click(rule, "12 мес.")
        // Worked figures: 12 months at 199 ₽ is 2 388 ₽, and 25% off gives 1 791 ₽; 1 791 / 12 =
        // 149.25, shown as ≈ 149 ₽/мес.
        listOf("1 791 ₽", "≈ 149 ₽/мес.", "5 391 ₽", "Оплатить 1 791 ₽").forEach { rule.onNodeWithText(it).assertExists() }

        back()
        // An unknown path makes the tariffs request fail, which the page shows as Не найдено.
        Api.baseUrl = Kit.BASE + "/gone"
        try {
            Kit.click(rule, "Тарифы")
            Kit.waitText(rule, "Не найдено")
        } finally {
            Api.baseUrl = Kit.BASE
        }
    }

    @Test fun demoKeyHasAnEndlessPlanAndNoInviteLink() {
        Kit.signIn(rule, Kit.DEMO)
        try {
            Kit.openPage(rule, "Тарифы")
            Kit.waitText(rule, "Бессрочно")
            back()
            Kit.click(rule, "Пригласить друзей")
            Kit.waitText(rule, "Приглашать друзей можно с ключа", substring = true)
            rule.onAllNodesWithText("Поделиться").assertCountEquals(0)
        } finally {
            // The demo key has three device places and the server keeps them for the whole JVM.
            Session.token(Kit.ctx)?.let { Api.post("/v1/devices/logout", JSONObject(), it) }
        }
    }

    @Test fun inviteShowsTheFiguresAndSharesAndCopiesTheLink() {
        val (key, other) = Kit.inviterWithFriend()
        // The other token is on the inviter's own account, since its referral link is the one
        // shown after signing in with key. Marking every notice up to Long.MAX_VALUE as seen
        // leaves none pending when the page opens.
        Api.post("/v1/notifications/seen", JSONObject().put("last_id", Long.MAX_VALUE), other)
        val link = Api.get("/v1/referral", other).getString("link")
        Kit.signIn(rule, key)
        Kit.openPage(rule, "Пригласить друзей")
        Kit.waitText(rule, link)
        listOf("Приглашено друзей", "1", "Получено дней", "5").forEach { rule.onNodeWithText(it).assertExists() }

        Kit.click(rule, "Поделиться")
        // nextStartedActivity takes the chooser off the queue; the share intent itself travels
        // inside it as EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))

        Kit.click(rule, "Скопировать")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        rule.onNodeWithText("✓ Ссылка скопирована").assertExists()
    }

    @Test fun noticesShowOnTheMainScreenAndOkMarksThemSeen() {
        val (key, other) = Kit.inviterWithFriend()
        Kit.signIn(rule, key)
        Kit.waitText(rule, "Друг присоединился")
        rule.onNodeWithText("По вашей ссылке зарегистрировался друг", substring = true).assertExists()
        Kit.click(rule, "OK")
        rule.onAllNodesWithText("Друг присоединился").assertCountEquals(0)
        // Marking as seen reaches the server in the background, so the account is polled until its
        // list is empty.
        rule.waitUntil(10_000) { Api.get("/v1/notifications", other).getJSONArray("notifications").length() == 0 }
    }
}
