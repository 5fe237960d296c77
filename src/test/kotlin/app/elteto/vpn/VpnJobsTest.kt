/*
 * Drives connecting and disconnecting through MainActivity: the round button, VPN consent through
 * the activity's result, the foreground notification, revocation and key deletion. The services
 * the app starts do not run by themselves. Every wait goes through await, which feeds queued start
 * intents to TestHost and drains the main looper before each check. VpnState, XrayCore, the
 * service controller and the consent result outlive each test, so clean resets them first. Results
 * are read from VpnState, LibXray.config, the private tun field and the shadow notification
 * manager.
 */
package app.elteto.vpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

// The VPN jobs through MainActivity, with the services it starts run as Android would run them.
@RunWith(AndroidJUnit4::class)
class VpnJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Version code 1 is not newer than the app, so no update prompt covers the VPN screens.
        @BeforeClass @JvmStatic fun server() { TestHost.server.update.put("version_code", 1) }
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every start intent the host ran during this test, in order; pump keeps only the last intent
     * of each batch.
     */
    private val starts = mutableListOf<Intent>()

    @Before fun clean() {
        // Drops the previous test's service controller and stops any core still running, before
        // the status is reset.
        TestHost.reset()
        stopCore()
        VpnState.set(Status.Disconnected)
        // Cleared so that auto-connect may fire once again in this test.
        VpnState.autoConnectTried = false
        ShadowLooper.idleMainLooper()
        // Granted so the app may post its notifications, which the tests read back from the shadow
        // manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(Intent()) // consent not given yet
        SecureStore.put(app, "device_id", "vpn-jobs-test") // one device on the demo key (limit 3)
    }

    @After fun stopCore() { if (XrayCore.isRunning()) XrayCore.stop() }

    // The round connect button: the only button with neither text nor description.
    private val round = SemanticsMatcher("round button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text) == null &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }

    private fun pump() { TestHost.runStartedServices()?.let { starts += it } }
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll first runs queued services and the main looper, then checks. A timeout becomes an
     * AssertionError that carries the status, the message and a screen dump.
     */
    private fun await(what: Any, done: () -> Boolean) = try {
        rule.waitUntil(timeoutMillis = 10_000) { pump(); ShadowLooper.idleMainLooper(); done() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no $what, status ${VpnState.status} ${VpnState.message}, screen:\n" + TestHost.screen(rule), e)
    }
    private fun waitFor(m: SemanticsMatcher) = await(m.description) { shown(m) }
    private fun waitFor(text: String) = waitFor(hasText(text))
    /**
     * Regex.matches needs the whole text to match, so \d\d:\d\d finds 00:05 but not a line such as
     * Подключено 00:05.
     */
    private fun matching(re: String) = SemanticsMatcher(re) { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex(re).matches(it.text) } == true }
    private fun waitStatus(s: Status) = await(s) { VpnState.status == s }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun power() = rule.onNode(round).performClick()

    private fun consent(result: Int) {
        val a = shadowOf(rule.activity)
        // Answers the intent the activity started for a result, which is the VPN consent request.
        a.receiveResult(a.nextStartedActivityForResult.intent, result, null)
    }

    private fun signIn() {
        rule.onNode(hasSetTextAction()).performTextReplacement("EL7TQ-K4MNP-W9XRD-3HVBC-Z6SUA")
        click("Активировать")
        // Сменить, the location button, appears only on the main screen, so once it shows, sign-in
        // has finished.
        waitFor("Сменить")
    }

    private fun connect() {
        power()
        // Consent is answered only while prepare still returns an intent; with a null prepare
        // result, no dialog was started.
        if (VpnService.prepare(app) != null) consent(Activity.RESULT_OK)
        waitStatus(Status.Connected)
        waitFor("Защищено")
    }

    /**
     * Reads the service's private tun field by reflection; it is null once the tunnel is closed or
     * when no service exists.
     */
    private fun tun() = EltetoVpnService::class.java.getDeclaredField("tun")
        .apply { isAccessible = true }.get(TestHost.vpnService()) as ParcelFileDescriptor?

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Checks a full disconnect: status and screen, core stopped, tunnel field cleared, the old
     * descriptor closed and no notification left.
     */
    private fun assertDown(pfd: ParcelFileDescriptor, screen: String = "Отключено") {
        waitStatus(Status.Disconnected)
        waitFor(screen)
        assertFalse(XrayCore.isRunning())
        assertNull(tun())
        assertFalse(pfd.fileDescriptor.valid())
        assertTrue(notifications().isEmpty())
    }

    @Test fun countriesLoadFromTheSubscriptionAndTheChoiceIsKept() {
        // Port 1 refuses the connection, so loading fails with a message containing refused.
        ServerConfig.subscriptionUrl = "http://127.0.0.1:1/v1/subscription" // nothing listens there
        signIn()
        waitFor("Повторить")
        rule.onNodeWithText("Не удалось загрузить").assertExists()
        rule.onNodeWithText("refused", substring = true).assertExists()
        ServerConfig.subscriptionUrl = app.getString(R.string.subscription_url)
        click("Повторить")
        waitFor("Германия")
        rule.onNodeWithText("🇩🇪").assertExists()
        click("Сменить")
        // DE-1 and DE-2 (country=Германия / германия) are one entry; the others are named by their #.
        assertEquals(2, rule.onAllNodes(hasText("Германия")).fetchSemanticsNodes().size)
        listOf("Нидерланды", "🇳🇱", "Финляндия", "Япония", "🇯🇵").forEach { rule.onNodeWithText(it).assertExists() }
        click("Финляндия")
        waitFor("🇫🇮")
        // The choice is stored as location id 2 in elteto_prefs and survives recreating the
        // activity.
        assertEquals("2", app.getSharedPreferences("elteto_prefs", Context.MODE_PRIVATE).getString("location_id", null))
        rule.activityRule.scenario.recreate()
        waitFor("🇫🇮")
        rule.onNodeWithText("Финляндия").assertExists()
    }

    @Test fun connectRunsTheCoreInATunnelAfterConsent() {
        signIn()
        waitFor("Германия")
        power()
        // A refused consent starts no service and leaves the status Disconnected.
        consent(Activity.RESULT_CANCELED)
        rule.waitForIdle(); pump()
        assertTrue(starts.isEmpty())
        assertEquals(Status.Disconnected, VpnState.status)

        XrayCore.run("""{"outbounds":[{"protocol":"freedom"}]}""") // the core refuses a second run
        power()
        consent(Activity.RESULT_OK)
        // The service's failure reaches the screen as Ошибка: followed by the core's message. It
        // leaves no tunnel, no notification and no core running, including the one started just
        // above.
        waitStatus(Status.Error)
        waitFor("Ошибка: runXray: xray is already running")
        assertNull(tun())
        assertTrue(notifications().isEmpty())
        assertFalse(XrayCore.isRunning())

        // The prepare result is still non-null, so this connect answers consent again.
        connect()
        val intent = starts.last()
        // The intent carries the location as an id string; here that is id 0, Германия, the
        // country shown after loading.
        assertEquals("0", intent.getStringExtra(EltetoVpnService.EXTRA_LOCATION))
        assertEquals("Германия", intent.getStringExtra(EltetoVpnService.EXTRA_LOCATION_NAME))
        assertTrue(XrayCore.isRunning())
        val config = JSONObject(LibXray.config!!)
        // The core is handed the tunnel's descriptor number through the env entry xray.tun.fd, and
        // its first inbound is tun.
        assertEquals(tun()!!.fd.toString(), config.getJSONObject("env").getString("xray.tun.fd"))
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        assertTrue("eaf47151-7805-4015-a672-06a0af40c162" in LibXray.config!!)
        assertEquals("127.0.0.1" to 8787, VpnState.server)
        val n = notifications().single()
        assertEquals("Elteto · Германия", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Подключено", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        waitFor(matching("\\d\\d:\\d\\d")) // the timer

        // A start for another location while connected replaces the tunnel and the core.
        val old = tun()!!
        // Started straight through the application while the first tunnel is still up.
        app.startService(Intent(app, EltetoVpnService::class.java)
            .putExtra(EltetoVpnService.EXTRA_LOCATION, "2").putExtra(EltetoVpnService.EXTRA_LOCATION_NAME, "Финляндия"))
        pump()
        waitStatus(Status.Connected)
        // The old descriptor is closed, and the new config points at the new tunnel.
        assertFalse(old.fileDescriptor.valid())
        assertEquals(tun()!!.fd.toString(), JSONObject(LibXray.config!!).getJSONObject("env").getString("xray.tun.fd"))
        assertTrue("vYFxWIcJxep3kROp" in LibXray.config!!)
        assertEquals("Elteto · Финляндия", notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun buttonNotificationRevokeAndKeyDeletionEachDisconnect() {
        // A null prepare result means consent counts as given, so connect skips the dialog.
        ShadowVpnService.setPrepareResult(null)
        signIn()
        waitFor("Германия")
        connect()
        var pfd = tun()!!
        power()
        assertDown(pfd)

        connect()
        pfd = tun()!!
        // The notification carries one action, Отключить; send fires its PendingIntent as a tap
        // would.
        val action = notifications().single().actions.single()
        assertEquals("Отключить", action.title)
        action.actionIntent.send()
        assertDown(pfd)

        connect()
        pfd = tun()!!
        // Called directly, as the system does when VPN permission is taken away from the app.
        TestHost.vpnService()!!.onRevoke()
        assertDown(pfd)

        connect()
        pfd = tun()!!
        rule.onNodeWithContentDescription("Меню").performClick()
        click("Ключ и устройства")
        click("Сменить ключ")
        // Deleting the key while connected must also take the tunnel down and return to the
        // activation prompt.
        click("Удалить")
        assertDown(pfd, "Введите ключ активации")
    }

    @Test fun autoConnectConnectsOnceOnTheFirstLoad() {
        AppSettings.setAutoConnect(app, true)
        ShadowVpnService.setPrepareResult(null)
        signIn()
        waitStatus(Status.Connected)
        // Exactly one start batch ran, for the single auto-connect.
        assertEquals(1, starts.size)
        power()
        waitStatus(Status.Disconnected)
        // After recreating, the countries load again, but autoConnectTried stays set, so no new
        // start is queued.
        rule.activityRule.scenario.recreate() // the countries load again
        waitFor("Германия")
        rule.waitForIdle()
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(Status.Disconnected, VpnState.status)
    }

    @Test fun settingsAreKeptAndRussianSitesGoDirect() {
        signIn()
        rule.onNodeWithContentDescription("Меню").performClick()
        click("Настройки")
        // The first two switches are auto-connect and the Russian bypass, as the next assertion
        // confirms.
        rule.onAllNodes(isToggleable()).run { get(0).performClick(); get(1).performClick() }
        assertTrue(AppSettings.autoConnect(app) && AppSettings.bypassRu(app))
        click("‹ Назад")
        click("Настройки")
        rule.onAllNodes(isToggleable()).run { get(0).assertIsOn(); get(1).assertIsOn() }
        click("‹ Назад")
        click("‹ Назад")
        waitFor("Германия")
        connect()
        val config = JSONObject(LibXray.config!!)
        val outbounds = config.getJSONArray("outbounds")
        // The last outbound is the direct one, and the first routing rule sends the listed domains
        // to it.
        val direct = outbounds.getJSONObject(outbounds.length() - 1)
        assertEquals("direct" to "freedom", direct.getString("tag") to direct.getString("protocol"))
        val rule0 = config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0)
        assertEquals("direct", rule0.getString("outboundTag"))
        assertEquals("""["domain:ru","domain:su","domain:xn--p1ai"]""", rule0.getJSONArray("domain").toString())
    }

    @Test fun pingShowsWaitingThenNoAnswerOrMilliseconds() {
        ShadowVpnService.setPrepareResult(null)
        signIn()
        waitFor("Германия")
        click("Сменить")
        click("Япония") // 127.0.0.1:9 refuses
        // Freezing the Compose clock holds the ping line at its waiting mark …; one frame is drawn
        // to show it before the clock runs again.
        rule.mainClock.autoAdvance = false
        power()
        waitStatus(Status.Connected)
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("…").assertExists()
        rule.mainClock.autoAdvance = true
        // With Япония the ping ends as нет ответа; a server that answers shows milliseconds
        // instead.
        waitFor("нет ответа")

        power()
        waitStatus(Status.Disconnected)
        click("Сменить")
        click("Германия")
        connect()
        waitFor(matching("\\d+ мс"))
    }
}
