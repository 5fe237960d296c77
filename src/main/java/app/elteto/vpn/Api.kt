package app.elteto.vpn

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** Ошибка, которую вернул сервер: [code] — машинный код ошибки, message — текст для человека. */
class ApiException(val code: String, message: String) : Exception(message)

// JSON-запросы к API. Адрес сервера задаёт Accounts.init из настроек.
object Api {
    @Volatile
    var baseUrl: String = ""

    fun url(path: String): String = if (path.startsWith("/")) baseUrl.trimEnd('/') + path else path

    fun get(path: String, token: String? = null): JSONObject = request("GET", path, null, token)

    fun post(path: String, body: JSONObject, token: String? = null): JSONObject = request("POST", path, body, token)

    private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        val conn = URL(url(path)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
            if (status !in 200..299) {
                throw ApiException(json?.optString("error")?.ifEmpty { null } ?: "http_$status",
                    json?.optString("message")?.ifEmpty { null } ?: "Ошибка сервера ($status)")
            }
            return json ?: throw ApiException("bad_response", "Сервер прислал не JSON")
        } finally {
            conn.disconnect()
        }
    }
}

private val background = Executors.newCachedThreadPool()
private val mainThread = Handler(Looper.getMainLooper())

/** Выполняет [block] в фоновом потоке и отдаёт его результат [onResult] в главном потоке. */
fun <T> runAsync(block: () -> T, onResult: (Result<T>) -> Unit) {
    background.execute {
        val result = runCatching(block)
        mainThread.post { onResult(result) }
    }
}
