package app.elteto.vpn

import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    private val ctx = Kit.ctx
    private var server: HttpServer? = null

    /** Serves [body] for every path from a tiny server on another loopback port, and points the API at it. */
    private fun serve(body: String) {
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        Api.baseUrl = "http://127.0.0.1:${server!!.address.port}"
    }

    @After fun stop() {
        server?.stop(0)
        Api.baseUrl = Kit.BASE
    }

    @Test fun keyFormatGroupsTwentyFiveSymbolsAndAcceptsOnlyThatForm() {
        assertEquals("EL7TQ-K4MNP-W9XRD-3HVBC-Z6SUA", KeyFormat.normalize(" el7tq k4mnp_w9xrd–3hvbc.z6sua XYZ"))
        assertEquals("ABCDE-1", KeyFormat.normalize("abcdeЖ1"))
        assertEquals("", KeyFormat.normalize("--"))
        assertTrue(KeyFormat.isValid("EL7TQ-K4MNP-W9XRD-3HVBC-Z6SUA"))
        listOf("el7tq-k4mnp-w9xrd-3hvbc-z6sua", "EL7TQK4MNPW9XRD3HVBCZ6SUA", "EL7TQ-K4MNP-W9XRD-3HVBC-Z6SU",
            "EL7TQ-K4MNP-W9XRD-3HVBC-Z6SUA-", "EL7T-QK4MNP-W9XRD-3HVBC-Z6SUA", "").forEach { assertFalse(it, KeyFormat.isValid(it)) }
    }

    @Test fun inviteLinksKeepAFilteredCodeOfAtMost16() {
        assertTrue(Referral.handleLink(ctx, Uri.parse("elteto://invite/ab-12c")))
        assertEquals("AB12C", Referral.pending(ctx))
        assertTrue(Referral.handleLink(ctx, Uri.parse("https://elteto.app/r/x_y.z-0123456789abcdefgh")))
        assertEquals("XYZ0123456789ABC", Referral.pending(ctx))
        listOf("elteto://invite", "elteto://invite/--", "https://elteto.app/r/", "https://elteto.app/x/CODE",
            "http://elteto.app/r/CODE", "elteto://other/CODE").forEach {
            assertFalse(it, Referral.handleLink(ctx, Uri.parse(it)))
        }
        assertFalse(Referral.handleLink(ctx, null))
        assertEquals("XYZ0123456789ABC", Referral.pending(ctx))
    }

    @Test fun deviceListWithNoOrZeroExpiryHasNone() {
        Session.saveToken(ctx, "token")
        fun expiry(field: String): Long? {
            serve("""{"limit":3,"can_manage":false,"devices":[{"ref":1,"name":"A","current":true}]$field}""")
            var result: Result<DeviceList>? = null
            RemoteAccountApi(ctx).devices { result = it }
            val end = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return result!!.getOrThrow().expiresAt
        }
        assertNull(expiry(""))
        assertNull(expiry(""","expires_at":0"""))
        assertNull(expiry(""","expires_at":null"""))
        assertEquals(1_700_000_000L, expiry(""","expires_at":1700000000"""))
    }

    @Test fun plansRefuseAPartialCatalogue() {
        listOf(
            """{"periods":[{"months":1,"discount":0}]}""",
            """{"periods":[{"months":1}],"plans":[]}""",
            """{"periods":[],"plans":[{"devices":1,"monthly":199}]}""",
            """{"periods":[],"plans":[{"devices":1,"monthly":199,"prices":{"one":199}}]}""",
            """not json""",
        ).forEach { body ->
            serve(body)
            assertTrue(body, runCatching { PlansApi.load() }.isFailure)
        }
        serve("""{"periods":[{"months":3,"discount":10}],"plans":[{"devices":1,"monthly":199,"prices":{"3":537}}]}""")
        assertEquals(PlanCatalog(listOf(3 to 10), listOf(Plan(1, 199, mapOf(3 to 537)))), PlansApi.load())
    }

    @Test fun daysInRussianAndRublesFromKopecks() {
        mapOf(1 to "1 день", 21 to "21 день", 101 to "101 день", 2 to "2 дня", 24 to "24 дня", 0 to "0 дней",
            5 to "5 дней", 11 to "11 дней", 12 to "12 дней", 14 to "14 дней", 111 to "111 дней", 112 to "112 дней")
            .forEach { (n, word) -> assertEquals(word, daysWord(n)) }
        assertEquals("0 ₽", rubles(0))
        assertEquals("1,50 ₽", rubles(150))
        assertEquals("1 999 ₽", rubles(199_900))
        assertEquals("1 234 567,89 ₽", rubles(123_456_789))
    }
}
