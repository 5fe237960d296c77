package app.elteto.vpn

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Подписка: список share-ссылок, по одной в строке, как есть или в base64.
object Subscription {
    fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (conn.responseCode !in 200..299) throw IOException("Подписка недоступна (${conn.responseCode})")
            val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            if ("://" in body) return body
            return runCatching { String(Base64.decode(body, Base64.DEFAULT)) }.getOrDefault(body)
        } finally {
            conn.disconnect()
        }
    }
}
