/*
 * Covers the side menu and the key-and-devices page against the local API server. Each test
 * registers a fresh account and signs in through the UI, then checks both what the screen shows
 * and what the server reports through Api with the session token. Owner rights depend on the owner
 * ticket being saved before sign-in; without it the device list shows no rename or delete
 * controls.
 */
package app.elteto.vpn

import android.content.ClipboardManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MenuTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() = Kit.startServer()
    }

    /**
     * Polls for up to 10 seconds, because the list refreshes after the server answers rather than
     * at the click.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun menuListsThePagesAndTheVersionAndBackReturns() {
        Kit.signIn(rule, Kit.register().getString("key"))
        rule.onNodeWithContentDescription("Меню").performClick()
        listOf("Ключ и устройства", "Профиль", "Настройки", "Тарифы", "Пригласить друзей", "Версия 1.0.0")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The back dispatcher must be called on the main thread; a back press closes the menu and
        // leaves the main screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Меню").assertExists()
        rule.onAllNodesWithText("Ключ и устройства").assertCountEquals(0)
    }

    @Test fun keyScreenCopiesTheKeyAndDeletingItLogsOut() {
        val key = Kit.register().getString("key")
        Kit.signIn(rule, key)
        // Read before the key is deleted, so the server's refusal of this very token can be
        // checked afterwards.
        val token = Session.token(Kit.ctx)!!
        Kit.openPage(rule, "Ключ и устройства")
        Kit.click(rule, "Скопировать")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(key, clip.getItemAt(0).text.toString())
        rule.onNodeWithText("✓ Ключ скопирован").assertExists()
        // A device bound without the owner ticket may not manage the account's devices.
        Kit.waitText(rule, "Устройства: 1 из 3")
        rule.onAllNodesWithContentDescription("Переименовать").assertCountEquals(0)

        Kit.click(rule, "Сменить ключ")
        rule.onNodeWithText("Удалить ключ с этого устройства?").assertExists()
        Kit.click(rule, "Удалить")
        Kit.waitText(rule, "Введите ключ активации")
        assertNull(Session.token(Kit.ctx))
        assertNull(SecureStore.get(Kit.ctx, "activation_key"))
        // The server must reject the old token with code unauthorized, so deletion ended the
        // session on the server and not just on the device.
        val refused = runCatching { Api.get("/v1/devices", token) }.exceptionOrNull()
        assertEquals("unauthorized", (refused as ApiException).code)
    }

    @Test fun ownerRenamesAndRemovesADeviceAndSeesFreshLists() {
        val account = Kit.register()
        val key = account.getString("key")
        Kit.device(key, "Pixel Other")
        // Saved before sign-in so the app signs in as the owner and offers rename and delete for
        // each device.
        Session.saveOwnerTicket(Kit.ctx, account.getString("owner_ticket"))
        Kit.signIn(rule, key)
        Kit.openPage(rule, "Ключ и устройства")
        Kit.waitText(rule, "Устройства: 2 из 3")
        rule.onNodeWithText("Pixel Other").assertExists()
        rule.onAllNodesWithText("Это устройство").assertCountEquals(1)

        // The first rename icon belongs to the other device, as the check that Pixel Other is gone
        // confirms.
        rule.onAllNodesWithContentDescription("Переименовать")[0].performClick()
        Kit.type(rule, "Ноутбук")
        Kit.click(rule, "Сохранить")
        Kit.waitText(rule, "Ноутбук")
        rule.onAllNodesWithText("Pixel Other").assertCountEquals(0)

        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        rule.onNodeWithText("Удалить «Ноутбук»?").assertExists()
        Kit.click(rule, "Удалить")
        Kit.waitText(rule, "Устройства: 1 из 3")
        waitGone("Ноутбук")
        // Checks the server as well: only this device, marked current, is left.
        val left = Api.get("/v1/devices", Session.token(Kit.ctx)).getJSONArray("devices")
        assertEquals(1, left.length())
        assertEquals(true, (left[0] as JSONObject).getBoolean("current"))
    }
}
