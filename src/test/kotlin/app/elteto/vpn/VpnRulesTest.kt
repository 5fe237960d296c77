/*
 * Checks the VPN pieces through their public calls: subscription links becoming named locations
 * and outbounds, the Xray config built for the tun device, endpoint lookup and secret masking,
 * flags from country names, ping caching, and the connection state. It runs under Robolectric
 * through AndroidJUnit4, so SystemClock and the main looper are shadowed. The clock moves only
 * when the tests call ShadowLooper.idleMainLooper with a duration, and queued main-thread work
 * runs only when they idle it. Several objects keep global state (ServerConfig, PingCache,
 * VpnState), so each test first sets up the state it relies on.
 */
package app.elteto.vpn

import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

// The rules of the VPN pieces, each group through its public calls.
@RunWith(AndroidJUnit4::class)
class VpnRulesTest {

    /** Serves [body] as the subscription while [block] runs. */
    private fun <T> withSubscription(body: String, block: () -> T): T {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The context "/" matches every path, so the "/sub" set below and any other path get the
        // same body.
        http.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length is the UTF-8 byte count, not the character count: the Cyrillic names take
            // two bytes a letter, so "Новая" is 10 bytes, not 5.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        // Calls made inside block are meant to fetch the subscription from this loopback server.
        ServerConfig.subscriptionUrl = "http://127.0.0.1:${http.address.port}/sub"
        // Stopping in finally frees the port even when an assertion in block throws.
        try { return block() } finally { http.stop(0) }
    }

    /**
     * Four input lines: a country with a raw space, the same country in lower case, a blank
     * country= with a percent-encoded # name, and a shadowsocks link with neither.
     */
    @Test fun devConfigNamesMergesIdsAndStripsCountry() = withSubscription(
        """
        vless://u1@a.example:443?type=tcp&country=Новая Зеландия&security=tls&sni=a.example#NZ-1
        vless://u2@b.example:443?country=новая зеландия#NZ-2
        trojan://pw@c.example:443?country=#%D0%A8%D0%B2%D0%B5%D1%86%D0%B8%D1%8F
        ss://YWVzLTEyOC1nY206cHc@d.example:8388
        """.trimIndent()
    ) {
        val locations = DevConfigApi.locations()
        // country= wins, case-insensitive duplicates merge (first kept), a blank country= falls to
        // the # name, a link with neither is "Сервер <line>"; ids are positions after the merge.
        assertEquals(listOf("Новая Зеландия", "Швеция", "Сервер 4"), locations.map { it.name })
        // Ids count the merged list, while "Сервер 4" keeps the input line number: the fourth line
        // becomes the third location.
        assertEquals(listOf("0", "1", "2"), locations.map { it.id })
        // The raw space of country= would break the link: it reaches libXray without it, the
        // parameters around it kept.
        val outbound = DevConfigApi.outbounds("0").getJSONObject(0)
        // The host is still parsed after the raw space is removed, and the parameters on both
        // sides of it survive: tcp before it, sni after it.
        assertEquals("a.example", outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        val stream = outbound.getJSONObject("streamSettings")
        assertEquals("tcp" to "a.example", stream.getString("network") to stream.getJSONObject("tlsSettings").getString("serverName"))
        // "9" is past the three ids, and the test expects an IllegalStateException that carries a
        // user-facing message.
        val gone = assertThrows(IllegalStateException::class.java) { DevConfigApi.outbounds("9") }
        assertEquals("Эта страна сейчас недоступна", gone.message)
    }

    /**
     * With vnext true the server sits in settings.vnext[0], the shape used for vless and vmess;
     * with false the address and port sit directly in settings, the trojan shape.
     */
    private fun out(protocol: String, address: String = "h", port: Int = 1, vnext: Boolean = true): JSONObject {
        val server = JSONObject().put("address", address).put("port", port)
        val settings = if (vnext) JSONObject().put("vnext", JSONArray().put(server)) else server
        return JSONObject().put("protocol", protocol).put("settings", settings)
    }

    @Test fun xrayCoreTagsAndTunConfig() {
        val tagged = XrayCore.tagged(JSONArray().put(out("vless")).put(JSONObject().put("protocol", "freedom")).put(out("vmess")), XrayCore.PRIMARY)
        // The freedom outbound gets no tag and uses no index, so the third element is "primary-1";
        // optString gives "" when no tag is set.
        assertEquals(listOf("primary-0", "", "primary-1"), (0 until 3).map { tagged.getJSONObject(it).optString("tag") })

        val plain = JSONObject(XrayCore.buildTunConfig(JSONArray().put(out("vless")), 7))
        // The fd 7 is expected as the string "7" under env.
        assertEquals("7", plain.getJSONObject("env").getString("xray.tun.fd"))
        assertEquals("tun", plain.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        // With a single tagged-less outbound and no bypass, no routing section is expected.
        assertFalse(plain.has("routing"))

        // Two primaries and a fallback, Russian sites direct: bypass rule first, then the balancer.
        val outbounds = XrayCore.tagged(JSONArray().put(out("vless")).put(out("vmess")), XrayCore.PRIMARY)
        // The fallback is tagged in its own call, so its index starts again at 0, giving
        // "fallback-0".
        outbounds.put(XrayCore.tagged(JSONArray().put(out("trojan", vnext = false)), XrayCore.FALLBACK).get(0))
        val config = JSONObject(XrayCore.buildTunConfig(outbounds, 7, bypassRu = true))
        assertTrue(config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("routeOnly"))
        // The three given outbounds fill indexes 0 to 2, so "direct" is expected to be appended at
        // index 3.
        assertEquals("direct", config.getJSONArray("outbounds").getJSONObject(3).getString("tag"))
        val routing = config.getJSONObject("routing")
        val balancer = routing.getJSONArray("balancers").getJSONObject(0)
        assertEquals("fallback-0", balancer.getString("fallbackTag"))
        // The selector is the prefix "primary-": it matches both primaries but not "fallback-0",
        // which is reached only as fallbackTag.
        assertEquals("[\"primary-\"]", balancer.getJSONArray("selector").toString())
        assertTrue(config.has("observatory"))
        val rules = routing.getJSONArray("rules")
        // The bypass rule must come before the balancer rule at index 1, so that the listed
        // domains are matched first.
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"))
        assertEquals("[\"domain:ru\",\"domain:su\",\"domain:xn--p1ai\"]", rules.getJSONObject(0).getJSONArray("domain").toString())
        assertEquals("auto", rules.getJSONObject(1).getString("balancerTag"))
    }

    @Test fun xrayCoreEndpointAndMasking() {
        val outbounds = JSONArray().put(JSONObject().put("protocol", "freedom"))
            .put(out("vless", address = "")).put(out("trojan", "t.example", 443, vnext = false))
        // The freedom outbound and the vless outbound with an empty address are both skipped, and
        // the trojan address, taken from flat settings, is returned.
        assertEquals("t.example" to 443, XrayCore.serverEndpoint(outbounds))
        assertNull(XrayCore.serverEndpoint(JSONArray().put(JSONObject().put("protocol", "freedom"))))

        val secret = JSONArray().put(JSONObject().put("address", "h").put("users", JSONArray().put(JSONObject().put("id", "abcdef12345"))))
        val masked = JSONArray(XrayCore.masked(secret)).getJSONObject(0)
        // Everything but the last four characters is hidden: the 11-character "abcdef12345"
        // becomes "***2345".
        assertEquals("***2345", masked.getJSONArray("users").getJSONObject(0).getString("id"))
        assertEquals("h", masked.getString("address"))
        // The input array keeps the real id, so masked must change a copy and not the input
        // itself.
        assertEquals("abcdef12345", secret.getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("id"))
    }

    @Test fun flagsFromCountryNames() {
        // The "(2)" suffix is ignored; on the next line, surrounding spaces and letter case are
        // ignored too.
        assertEquals("🇩🇪", Flags.emoji("Германия (2)"))
        assertEquals("🇳🇿", Flags.emoji("  новая Зеландия "))
        assertNull(Flags.emoji("Атлантида"))
    }

    @Test fun pingCacheSkipsFreshAndInFlightEndpoints() {
        val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val connections = AtomicInteger()
        // Each accepted connection is closed at once and counted; once the listener is closed in
        // finally, accept throws, and the thread ends through return@thread.
        thread(isDaemon = true) { while (true) runCatching { listener.accept().close(); connections.incrementAndGet() }.onFailure { return@thread } }
        val ep = "127.0.0.1" to listener.localPort
        // Waits up to 5 s for n connections and a cached value, then waits another 300 ms and
        // requires the count to still be n, so that a late extra probe fails the test.
        fun measured(n: Int) {
            val end = System.currentTimeMillis() + 5_000
            while (connections.get() < n || PingCache.get(ep) == null) {
                assertTrue(System.currentTimeMillis() < end)
                Thread.sleep(20); ShadowLooper.idleMainLooper()
            }
            Thread.sleep(300); ShadowLooper.idleMainLooper()
            assertEquals(n, connections.get())
        }
        try {
            // The same endpoint is listed twice, but only one connection may be opened.
            PingCache.refresh(listOf(ep, ep)) // the second is in flight
            measured(1)
            assertTrue(PingCache.get(ep)!!.ms!! >= 0)
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            // After the shadowed clock moves 30 s the entry still counts as fresh, and the count
            // stays 1; after 31 s more, at 61 s, a second probe is expected. The freshness limit
            // therefore lies between 30 s and 61 s.
            PingCache.refresh(listOf(ep)) // 30 s old: fresh
            measured(1)
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
            PingCache.refresh(listOf(ep)) // 61 s old
            measured(2)
        } finally { listener.close() }
    }

    @Test fun vpnStateKeepsTheServerOnlyWhileConnected() {
        // Starts from Disconnected because VpnState is global and may hold state from another
        // test.
        VpnState.set(Status.Disconnected)
        ShadowLooper.idleMainLooper()
        VpnState.set(Status.Connected, "Защищено", "h" to 1)
        ShadowLooper.idleMainLooper()
        val since = VpnState.connectedAt
        // The shadowed clock stands still until it is idled, so connectedAt must equal the current
        // elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime(), since)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Five seconds later, a second Connected call without a server must keep both the server
        // and the start time.
        VpnState.set(Status.Connected, "Защищено") // no server given: kept, and so is the start
        ShadowLooper.idleMainLooper()
        assertEquals("h" to 1 to since, VpnState.server to VpnState.connectedAt)
        VpnState.set(Status.Connecting, "…")
        ShadowLooper.idleMainLooper()
        // Leaving Connected clears the server to null and connectedAt to 0.
        assertEquals(null to 0L, VpnState.server to VpnState.connectedAt)
    }
}
