/*
 * Handles invite-friend referrals. An incoming invite link is reduced to a code and kept in
 * private shared preferences until sign-up uses it. The Referral object also fetches referral
 * stats and notifications over the authenticated API. InviteScreen loads the stats once and shows
 * the link with share and copy actions plus a stats card. NoticesDialog fetches notifications
 * once, shows them in a dialog and reports the highest id as seen when it is closed, while
 * InvitedHint shows a banner while a code is pending; rubles and daysWord format the money and day
 * counts used in these texts.
 */
package app.elteto.vpn

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

object Referral {

    /**
     * The preferences file and key are shared by pending, clearPending and handleLink, and all
     * three must use the same pair for a stored invite code to be found again.
     */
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
        // Only two link shapes yield a code. The custom scheme with host invite takes the last
        // path segment, and any https host whose first path segment is r takes the second segment.
        // The result keeps only letters and digits, is upper-cased and is cut to 16 characters, so
        // a last segment of ab-12 becomes AB12.
        val code = when {
            uri.scheme == "elteto" && uri.host == "invite" -> uri.lastPathSegment
            uri.scheme == "https" && uri.pathSegments.firstOrNull() == "r" -> uri.pathSegments.getOrNull(1)
            else -> null
        }?.filter { it.isLetterOrDigit() }?.uppercase()?.take(16)
        // A link whose code filters down to nothing, such as one made only of punctuation, is
        // rejected and leaves any stored code untouched, while a valid code overwrites the stored
        // one.
        if (!code.isNullOrEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(PENDING, code).apply()
            return true
        }
        return false
    }

    /**
     * This throws before any request is made when there is no session token, so load,
     * notifications and markSeen fail with an unauthorized ApiException when the user is logged
     * out.
     */
    private fun token(context: Context) =
        Session.token(context) ?: throw ApiException("unauthorized", "Требуется вход")

    fun load(context: Context): ReferralInfo {
        val r = Api.get("/v1/referral", token(context))
        // Missing fields fall back to false, an empty string or zero. The exceptions are days per
        // friend and percent, which default to 5 and 10 so the explanatory text still shows
        // numbers.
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
        // Unlike load, this uses strict getters, so a missing array or any entry without an id,
        // title or body throws and fails the whole list.
        val arr = Api.get("/v1/notifications", token(context)).getJSONArray("notifications")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Notice(o.getLong("id"), o.getString("title"), o.getString("body"))
        }
    }

    fun markSeen(context: Context, lastId: Long) {
        // Only the highest id the caller has seen is sent, not each id separately.
        Api.post("/v1/notifications/seen", JSONObject().put("last_id", lastId), token(context))
    }
}

/** «1 999 ₽»-style formatting from kopecks. */
fun rubles(kopecks: Long): String {
    // Kopecks are split into whole rubles and a remainder. When the default locale groups digits
    // with commas, 199950 gives 1999 and 50 and is rendered as 1 999,50 ₽, while 100000 gives 1
    // 000 ₽ with the fraction left out.
    val r = kopecks / 100
    val k = kopecks % 100
    val int = String.format("%,d", r).replace(',', ' ')
    val cents = if (k == 0L) "" else String.format(",%02d", k)
    return "$int$cents ₽"
}

/**
 * Picks the Russian plural form. 1 and 21 take the singular, and 2 to 4 and 22 to 24 take the few
 * form. 5 to 20 and 25 take the many form, with 11 to 14 landing there because the teens are
 * checked against n % 100.
 */
fun daysWord(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> "$n день"
    n % 10 in 2..4 && (n % 100 !in 12..14) -> "$n дня"
    else -> "$n дней"
}

private fun shareInvite(ctx: Context, link: String) {
    // A plain-text send intent is wrapped in a chooser, so the user picks the target app each
    // time.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Пользуюсь Elteto VPN — быстрый и стабильный VPN. Скачать: $link")
    }
    ctx.startActivity(Intent.createChooser(send, "Пригласить друга"))
}

/** Invite-friends page. */
@Composable
fun InviteScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<ReferralInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }

    // Keyed on Unit, so the stats load once when the screen enters composition, and a failure
    // without a message gets a generic one.
    LaunchedEffect(Unit) {
        runAsync({ Referral.load(ctx) }) { it.onSuccess { v -> info = v }.onFailure { e -> err = e.message ?: "Не удалось загрузить данные" } }
    }
    // This restarts whenever copied changes and clears the flag after three seconds. Tapping copy
    // again while the note is visible leaves the key unchanged, so the timer is not extended.
    LaunchedEffect(copied) { if (copied) { delay(3000); copied = false } }

    PageColumn("Пригласить друзей", onBack) {
        // The local copies let smart casts work on the delegated state values.
        val i = info
        val e = err
        if (e != null) Text(e, color = red, fontSize = 14.sp)
        // An error and a missing result can appear together. The loading text shows only when
        // neither has arrived, and nothing below renders until stats exist.
        if (i == null) {
            if (e == null) Text("Загрузка…", color = muted, fontSize = 14.sp)
            return@PageColumn
        }
        Text(
            "За каждого друга, который установит Elteto по вашей ссылке и подтвердит почту, — " +
                "+${daysWord(i.daysPerFriend)} к вашему тарифу. А с каждой его оплаты ${i.percent}% стоимости " +
                "вернётся вам на баланс.",
            color = Color.White, fontSize = 15.sp,
        )
        Spacer(Modifier.height(20.dp))

        // Accounts where referrals are unavailable see only this explanation, with no link and no
        // stats.
        if (!i.available) {
            Text(
                "Приглашать друзей можно с ключа, полученного по почте. Войдите через «У меня нет ключа» " +
                    "на экране входа, чтобы получить свой ключ и ссылку.",
                color = muted, fontSize = 14.sp,
            )
            return@PageColumn
        }

        // Invite link + copy / share.
        Column(
            Modifier.fillMaxWidth().background(indigo, RoundedCornerShape(16.dp)).padding(16.dp),
        ) {
            Text("Ваша ссылка-приглашение", color = muted, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Text(i.link, color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { shareInvite(ctx, i.link) }) { Text("Поделиться") }
                // Copies the link to the clipboard and raises the copied flag, which shows the
                // confirmation and starts the reset timer.
                TextButton(onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Elteto", i.link))
                    copied = true
                }) { Text("Скопировать") }
            }
            if (copied) Text("✓ Ссылка скопирована", color = emerald, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))

        Column(
            Modifier.fillMaxWidth().background(indigo, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            StatRow("Баланс", rubles(i.balance))
            StatRow("Приглашено друзей", i.friends.toString())
            StatRow("Получено дней", i.daysEarned.toString())
            StatRow("Начислено с оплат друзей", rubles(i.moneyEarned))
        }
        // The note about saved bonus days appears only when the server reports a positive count.
        if (i.bonusDays > 0) {
            Spacer(Modifier.height(12.dp))
            Text(
                "У вас бессрочный доступ, поэтому ${daysWord(i.bonusDays)} сохранены — они добавятся к " +
                    "тарифу после оплаты.",
                color = muted, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Баланс можно будет потратить на оплату тарифа, когда появится оплата в приложении. " +
                "Друг засчитывается, если регистрируется в течение 3 дней после перехода по ссылке.",
            color = muted, fontSize = 13.sp,
        )
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    // The label sits on the left and the value is pushed to the right edge by SpaceBetween.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = muted, fontSize = 15.sp)
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Shows referral notifications, then marks them seen.
 * Renders nothing if there are none / on error / when logged out.
 */
@Composable
fun NoticesDialog() {
    val ctx = LocalContext.current
    var notices by remember { mutableStateOf(emptyList<Notice>()) }
    LaunchedEffect(Unit) {
        // The request is skipped entirely when logged out. Errors are ignored, so the list stays
        // empty and the dialog never appears.
        if (Session.token(ctx) == null) return@LaunchedEffect
        runAsync({ Referral.notifications(ctx) }) { it.onSuccess { n -> notices = n } }
    }
    if (notices.isEmpty()) return

    // Used by both dismissal and the OK button. The maximum id is read before the list is cleared,
    // so the dialog closes at once and the server is told the newest id shown; the result of that
    // call is ignored.
    val markRead = {
        val lastId = notices.maxOf { it.id }
        notices = emptyList()
        runAsync({ Referral.markSeen(ctx, lastId) }) { }
    }
    AlertDialog(
        onDismissRequest = markRead,
        confirmButton = { TextButton(onClick = markRead) { Text("OK") } },
        title = { Text(if (notices.size == 1) notices[0].title else "Новости по приглашениям") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                notices.forEachIndexed { index, notice ->
                    if (notices.size > 1) {
                        Text(notice.title, color = emerald, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(4.dp))
                    }
                    Text(notice.body)
                    if (index != notices.lastIndex) Spacer(Modifier.height(12.dp))
                }
            }
        },
    )
}

/** Small hint shown while an invitation is pending. */
@Composable
fun InvitedHint() {
    val ctx = LocalContext.current
    // Preferences are read on every composition, and this is not Compose state. The banner
    // therefore appears or disappears only when something else triggers recomposition.
    if (Referral.pending(ctx) == null) return
    Row(
        Modifier.fillMaxWidth().background(indigo, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("🎁", fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text(
            "Вас пригласил друг: после подтверждения почты он получит бонус.",
            color = Color.White, fontSize = 13.sp,
        )
    }
    Spacer(Modifier.height(16.dp))
}
