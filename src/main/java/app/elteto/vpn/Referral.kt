package app.elteto.vpn

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

object Referral {

    private const val PREFS = "elteto_prefs"
    private const val PENDING = "pending_invite"

    var opened by mutableIntStateOf(0)

    fun pending(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING, null)

    fun clearPending(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PENDING).apply()
    }

    // обработка ссылки приглашения: elteto://invite/CODE или https://<host>/r/CODE
    fun handleLink(context: Context, uri: Uri?): Boolean {
        if (uri == null) return false
        // The code keeps only letters and digits, uppercased and cut to 16 chars: "ab-12c" becomes
        // "AB12C".
        val code = when {
            uri.scheme == "elteto" && uri.host == "invite" -> uri.lastPathSegment
            // Any https host is accepted here, and the second path segment is taken as the code.
            uri.scheme == "https" && uri.pathSegments.firstOrNull() == "r" -> uri.pathSegments.getOrNull(1)
            else -> null
        }?.filter { it.isLetterOrDigit() }?.uppercase()?.take(16)
        // A link that yields no code stores nothing and leaves an earlier pending invite in place.
        // A valid code replaces it.
        if (!code.isNullOrEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(PENDING, code).apply()
            return true
        }
        return false
    }

    /**
     * Throws before any request is made when there is no session token.
     */
    private fun token(context: Context) =
        Session.token(context) ?: throw ApiException("unauthorized", "Требуется вход")

    fun load(context: Context): ReferralInfo {
        val r = Api.get("/v1/referral", token(context))
        // Missing fields read as false, "" or 0, except per-friend days and percent, which default
        // to 5 and 10.
        return ReferralInfo(
            available = r.optBoolean("available"),
            link = r.optString("link"),
            friends = r.optInt("friends"),
            daysEarned = r.optInt("days_earned"),
            moneyEarned = r.optLong("money_earned"),
            balance = r.optLong("balance"),
            bonusDays = r.optInt("bonus_days"),
            daysPerFriend = r.optInt("days_per_friend", 5),
            percent = r.optInt("percent", 10),
        )
    }

    fun notifications(context: Context): List<Notice> {
        // A missing notifications array, or a missing id, title or body, throws instead of giving
        // an empty list.
        val arr = Api.get("/v1/notifications", token(context)).getJSONArray("notifications")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Notice(o.getLong("id"), o.getString("title"), o.getString("body"))
        }
    }

    fun markSeen(context: Context, lastId: Long) {
        Api.post("/v1/notifications/seen", JSONObject().put("last_id", lastId), token(context))
    }
}
