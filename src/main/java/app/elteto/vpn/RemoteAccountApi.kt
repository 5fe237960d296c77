/*
 * Implements AccountApi against the remote HTTP API, running each call's work through runAsync and
 * reporting a Result to the callback. Sign-up takes three calls in order. requestCode sends the
 * email, verifyCode submits the emailed code with any pending invite code and stores an owner
 * ticket, and activate binds this device using that ticket and returns the device token. Listing,
 * removing and renaming devices need the session token, and logout posts with it when one exists.
 */
package app.elteto.vpn

import android.content.Context
import org.json.JSONObject

// Реальный API: вход и привязка устройства по коду.
class RemoteAccountApi(private val context: Context) : AccountApi {

    override val isFake = false

    override fun requestCode(email: String, onResult: (Result<Unit>) -> Unit) =
        runAsync({
            Api.post("/v1/auth/register/request", JSONObject().put("email", email))
            Unit
        }, onResult)

    override fun verifyCode(email: String, code: String, onResult: (Result<String>) -> Unit) =
        runAsync({
            val body = JSONObject().put("email", email).put("code", code)
            // The stored invite code is attached when present. It is cleared only after the verify
            // request returns, so if the call throws, the code stays for the next attempt.
            Referral.pending(context)?.let { body.put("ref", it) } // код приглашения
            val r = Api.post("/v1/auth/register/verify", body)
            Referral.clearPending(context)
            // An empty or absent owner_ticket is not saved, which leaves any previously saved one
            // in place.
            r.optString("owner_ticket").takeIf { it.isNotEmpty() }?.let { Session.saveOwnerTicket(context, it) }
            r.getString("key")
        }, onResult)

    override fun activate(key: String, onResult: (Result<String>) -> Unit) =
        runAsync({
            val body = JSONObject()
                .put("key", key)
                .put("device_id", DeviceIdentity.id(context))
                .put("device_name", DeviceIdentity.name())
            // подтверждение владения email
            Session.ownerTicket(context)?.let { body.put("owner_ticket", it) }
            // The owner ticket is cleared only after activation returns a token, so a failed
            // activation can be retried with it.
            val token = Api.post("/v1/devices/activate", body).getString("device_token")
            Session.clearOwnerTicket(context)
            token
        }, onResult)

    override fun logout(onDone: () -> Unit) = runAsync({
        val t = Session.token(context)
        // Without a token nothing is sent, and onDone runs whatever the outcome.
        if (t != null) Api.post("/v1/devices/logout", JSONObject(), t) else null
    }, { _ -> onDone() })

    override fun devices(onResult: (Result<DeviceList>) -> Unit) = runAsync({
        val t = Session.token(context) ?: throw ApiException("unauthorized", "Требуется вход")
        val r = Api.get("/v1/devices", t)
        val arr = r.getJSONArray("devices")
        // expires_at becomes null when it is absent, JSON null, or zero or below, so 0 yields null
        // while a positive value is kept. A missing limit or devices array throws, while each
        // device's label, times and current flag default to empty, zero or false.
        DeviceList(
            limit = r.getInt("limit"),
            canManage = r.optBoolean("can_manage"),
            devices = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Device(
                    ref = o.getLong("ref"),
                    name = o.getString("name"),
                    label = o.optString("label"),
                    createdAt = o.optLong("created_at"),
                    lastSeen = o.optLong("last_seen"),
                    current = o.optBoolean("current"),
                )
            },
            // null, если срока нет
            expiresAt = r.takeIf { !it.isNull("expires_at") }?.optLong("expires_at")?.takeIf { it > 0 },
        )
    }, onResult)

    override fun removeDevice(ref: Long, onResult: (Result<Unit>) -> Unit) = runAsync({
        val t = Session.token(context) ?: throw ApiException("unauthorized", "Требуется вход")
        Api.post("/v1/devices/remove", JSONObject().put("ref", ref), t)
        Unit
    }, onResult)

    override fun renameDevice(ref: Long, label: String, onResult: (Result<Unit>) -> Unit) = runAsync({
        val t = Session.token(context) ?: throw ApiException("unauthorized", "Требуется вход")
        Api.post("/v1/devices/rename", JSONObject().put("ref", ref).put("label", label), t)
        Unit
    }, onResult)
}
