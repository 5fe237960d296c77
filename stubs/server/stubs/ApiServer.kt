// Stand-in for the Elteto API server: small, in memory, on this machine (127.0.0.1),
// for the tests and the start command. Mail is not sent: each code is written to the log.
//
// Data files (in `data`): keys.txt seeds accounts, plans.json is served as is,
// update.json describes the offered update, subscription.txt is the share-link list.
// All state lives in memory and is lost when the server stops. Times are epoch seconds.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiServer(val port: Int = 8787, private val data: File = File("stubs/server/data")) {

    /** E-mail → last code sent. Its own monitor is the one lock that guards all state. */
    val outbox: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())
    private val lock: Any = outbox

    /** The offered update; a test may replace it. */
    @Volatile
    var update: JSONObject = JSONObject(File(data, "update.json").readText())

    private val plans = File(data, "plans.json").readText()
    private val subscription = File(data, "subscription.txt").readText()
    private val apk = ByteArray(256 * 1024) { i -> ((i * 31 + (i ushr 8) * 7 + 11) and 0xFF).toByte() }

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()  // key → account
    private val byEmail = mutableMapOf<String, Account>()
    private val pending = mutableMapOf<String, String>()    // e-mail → code not yet used
    private val devices = mutableListOf<Device>()
    private var nextRef = 1L
    private var nextNotice = 1L
    private val demoKey: String

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    private class Account(
        val key: String,
        val limit: Int,
        var expiresAt: Long,
        val emailed: Boolean,
        val manageAll: Boolean,
        val invite: String,
    ) {
        var ownerTicket: String? = null
        var friends = 0
        var daysEarned = 0
        var bonusDays = 0
        val notices = mutableListOf<Notice>()
        var lastSeenNotice = 0L
    }

    private class Notice(val id: Long, val title: String, val body: String)

    private class Device(
        val ref: Long,
        val account: Account,
        val deviceId: String,
        val name: String,
        var label: String,
        val createdAt: Long,
        var lastSeen: Long,
        var owner: Boolean,
        var token: String,
    )

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    init {
        File(data, "keys.txt").readLines()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .forEach { line ->
                val (key, limit, manage, expires) = line.split(Regex("\\s+"))
                val k = normalizeKey(key)
                accounts[k] = Account(k, limit.toInt(), expires.toLong(), false, manage.toBoolean(), newInvite())
            }
        demoKey = accounts.keys.firstOrNull() ?: ""
    }

    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(4)
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        pool = p
        println("[api stand-in] listening on http://127.0.0.1:$port; demo key: $demoKey")
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: ApiError) {
            errorReply(e.status, e.code, e.message ?: "")
        } catch (e: Exception) {
            System.err.println("[api stand-in] $e")
            errorReply(500, "server_error", "Внутренняя ошибка сервера")
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } catch (e: Exception) {
            // The client went away; nothing more to do.
        } finally {
            ex.close()
        }
    }

    private fun json(o: JSONObject, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))

    private fun errorReply(status: Int, code: String, message: String) =
        json(JSONObject().put("error", code).put("message", message), status)

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (text.isBlank()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiError(400, "bad_request", "Некорректный запрос")
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/')
        val body = if (method == "POST") body(ex) else JSONObject()
        val token = ex.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

        // Files are served without taking the lock.
        when ("$method $path") {
            "GET /v1/plans" -> return Reply(200, "application/json; charset=utf-8", plans.toByteArray(Charsets.UTF_8))
            "GET /v1/app/update" -> return json(update)
            "GET /v1/app/update.apk" -> return Reply(200, "application/vnd.android.package-archive", apk)
            "GET /v1/subscription" -> return Reply(200, "text/plain; charset=utf-8", subscription.toByteArray(Charsets.UTF_8))
        }

        synchronized(lock) {
            return when ("$method $path") {
                "POST /v1/auth/register/request" -> requestCode(body)
                "POST /v1/auth/register/verify" -> verify(body)
                "POST /v1/devices/activate" -> activate(body)
                "POST /v1/devices/logout" -> logout(auth(token))
                "GET /v1/devices" -> listDevices(auth(token))
                "POST /v1/devices/remove" -> remove(auth(token), body)
                "POST /v1/devices/rename" -> rename(auth(token), body)
                "GET /v1/referral" -> referral(auth(token))
                "GET /v1/notifications" -> notifications(auth(token))
                "POST /v1/notifications/seen" -> seen(auth(token), body)
                else -> throw ApiError(404, "not_found", "Не найдено")
            }
        }
    }

    // ---- Endpoints (called with the lock held) ----

    private fun requestCode(body: JSONObject): Reply {
        val email = body.optString("email").trim()
        val at = email.indexOf('@')
        if (at <= 0 || email.indexOf('.', at) < 0) {
            throw ApiError(400, "invalid_email", "Неверный адрес почты")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        outbox[email] = code
        pending[email] = code
        println("[api stand-in] code for $email: $code")
        return json(JSONObject())
    }

    private fun verify(body: JSONObject): Reply {
        val email = body.optString("email").trim()
        val code = body.optString("code").trim()
        if (code.isEmpty() || pending[email] != code) throw ApiError(400, "invalid_code", "Неверный код")
        pending.remove(email)

        val account = byEmail[email] ?: newAccount(email, body.optString("ref").trim().uppercase())
        val ticket = newToken()
        account.ownerTicket = ticket
        return json(JSONObject().put("key", account.key).put("owner_ticket", ticket))
    }

    /** A new e-mailed account; a `ref` equal to another account's invite code counts a friend for it. */
    private fun newAccount(email: String, ref: String): Account {
        val inviter = accounts.values.firstOrNull { ref.isNotEmpty() && it.invite == ref }
        val account = Account(newKey(), 3, now() + 3 * DAY, true, false, newInvite())
        accounts[account.key] = account
        byEmail[email] = account
        if (inviter != null) addFriend(inviter)
        return account
    }

    private fun addFriend(inviter: Account) {
        inviter.friends += 1
        inviter.daysEarned += DAYS_PER_FRIEND
        if (inviter.expiresAt == 0L) {
            inviter.bonusDays += DAYS_PER_FRIEND
        } else {
            inviter.expiresAt += DAYS_PER_FRIEND * DAY
        }
        inviter.notices += Notice(
            nextNotice++,
            "Друг присоединился",
            "По вашей ссылке зарегистрировался друг: +5 дней к тарифу.",
        )
    }

    private fun activate(body: JSONObject): Reply {
        val account = accounts[normalizeKey(body.optString("key"))]
            ?: throw ApiError(404, "invalid_key", "Ключ не найден")
        val deviceId = body.optString("device_id").trim()
        if (deviceId.isEmpty()) throw ApiError(400, "bad_request", "Не указано устройство")

        var device = devices.firstOrNull { it.account === account && it.deviceId == deviceId }
        if (device != null) {
            device.token = newToken()
        } else {
            val count = devices.count { it.account === account }
            if (count >= account.limit) {
                throw ApiError(403, "device_limit", "Достигнут лимит устройств: ${account.limit}")
            }
            val t = now()
            device = Device(
                nextRef++, account, deviceId, body.optString("device_name").trim(), "",
                t, t, false, newToken(),
            )
            devices += device
        }
        val ticket = body.optString("owner_ticket")
        if (ticket.isNotEmpty() && ticket == account.ownerTicket) {
            device.owner = true
            account.ownerTicket = null
        }
        return json(JSONObject().put("device_token", device.token))
    }

    private fun logout(me: Device): Reply {
        devices.remove(me)
        return json(JSONObject())
    }

    private fun listDevices(me: Device): Reply {
        me.lastSeen = now()
        val list = JSONArray()
        devices.filter { it.account === me.account }.sortedBy { it.ref }.forEach {
            list.put(
                JSONObject()
                    .put("ref", it.ref)
                    .put("name", it.name)
                    .put("label", it.label)
                    .put("created_at", it.createdAt)
                    .put("last_seen", it.lastSeen)
                    .put("current", it === me)
            )
        }
        return json(
            JSONObject()
                .put("limit", me.account.limit)
                .put("can_manage", canManage(me))
                .put("devices", list)
                .put("expires_at", me.account.expiresAt)
        )
    }

    private fun remove(me: Device, body: JSONObject): Reply {
        devices.remove(managed(me, body))
        return json(JSONObject())
    }

    private fun rename(me: Device, body: JSONObject): Reply {
        managed(me, body).label = body.optString("label").trim().take(40)
        return json(JSONObject())
    }

    private fun referral(me: Device): Reply {
        val a = me.account
        return json(
            JSONObject()
                .put("available", a.emailed)
                .put("link", if (a.emailed) "https://elteto.app/r/" + a.invite else "")
                .put("friends", a.friends)
                .put("days_earned", a.daysEarned)
                .put("money_earned", 0)
                .put("balance", 0)
                .put("bonus_days", a.bonusDays)
                .put("days_per_friend", DAYS_PER_FRIEND)
                .put("percent", 10)
        )
    }

    private fun notifications(me: Device): Reply {
        val list = JSONArray()
        me.account.notices.filter { it.id > me.account.lastSeenNotice }.forEach {
            list.put(JSONObject().put("id", it.id).put("title", it.title).put("body", it.body))
        }
        return json(JSONObject().put("notifications", list))
    }

    private fun seen(me: Device, body: JSONObject): Reply {
        val a = me.account
        a.lastSeenNotice = maxOf(a.lastSeenNotice, body.optLong("last_id"))
        return json(JSONObject())
    }

    // ---- Helpers ----

    private fun auth(token: String?): Device =
        devices.firstOrNull { token != null && it.token == token }
            ?: throw ApiError(401, "unauthorized", "Требуется вход")

    private fun canManage(me: Device) = me.account.manageAll || me.owner

    /** The device named by body.ref on the caller's account, if the caller may manage devices. */
    private fun managed(me: Device, body: JSONObject): Device {
        if (!canManage(me)) throw ApiError(403, "forbidden", "Недостаточно прав для управления устройствами")
        val ref = body.optLong("ref")
        return devices.firstOrNull { it.account === me.account && it.ref == ref }
            ?: throw ApiError(404, "not_found", "Устройство не найдено")
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun symbols(n: Int) = buildString { repeat(n) { append(ALPHABET[random.nextInt(ALPHABET.length)]) } }

    private fun newKey(): String {
        while (true) {
            val key = symbols(25).chunked(5).joinToString("-")
            if (key !in accounts) return key
        }
    }

    private fun newInvite(): String {
        while (true) {
            val code = symbols(8)
            if (accounts.values.none { it.invite == code }) return code
        }
    }

    private fun newToken(): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Upper case, separators dropped, and groups of five joined by '-'. */
    private fun normalizeKey(key: String): String =
        key.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(25).chunked(5).joinToString("-")

    private companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val DAY = 24 * 60 * 60L
        const val DAYS_PER_FRIEND = 5
    }
}
