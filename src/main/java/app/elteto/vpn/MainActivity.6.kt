package app.elteto.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

@Composable
private fun EltetoApp(activity: MainActivity) {
    EltetoTheme {
        val context: Context = activity
        val preferences = remember { context.getSharedPreferences("elteto", Context.MODE_PRIVATE) }
        var serial by remember { mutableStateOf(preferences.getString("serial", null)) }
        var code by remember { mutableStateOf(preferences.getString("code", null)) }
        // Falls back to the build-time login URL when none is saved. It is normalized before use.
        var baseUrl by remember { mutableStateOf(normalizeBase(preferences.getString("base_url", BuildConfig.LOGIN_BASE_URL))) }
        var page by remember { mutableStateOf(initialAppPage(serial, activationActive(code, baseUrl), preferences)) }
        // One worker thread, so submitted tasks run one at a time in submission order. It is shut
        // down when this composition is disposed.
        val executor = remember { Executors.newSingleThreadExecutor() }
        val handler = remember { Handler(Looper.getMainLooper()) }
        DisposableEffect(executor) {
            onDispose {
                executor.shutdown()
            }
        }
        // Back from any other page returns to activation. On the activation page,
        // ActivationScreen's own BackHandler takes back instead.
        BackHandler(page != Page.ACTIVATION) { page = Page.ACTIVATION }
        // Runs once when composed. A payment result carried by the launching intent stores serial
        // and code and opens the VPN page.
        LaunchedEffect(Unit) {
            val intent = activity.intent
            if (intent != null && handlePaymentIntent(intent, preferences, false, { serial = it }, { code = it })) {
                page = Page.VPN
            }
        }

        // Clears the waiting flag on every composition of the activation page.
        if (page == Page.ACTIVATION) setVpnWaiting(preferences, false)
        // Returning here keeps VpnScreen out of the composition while activation is shown.
        if (page == Page.ACTIVATION) return@EltetoTheme ActivationScreen(
            onSubmit = { activationCode ->
                val nextBaseUrl = preferences.getString("base_url", BuildConfig.LOGIN_BASE_URL)
                baseUrl = normalizeBase(nextBaseUrl)
                submitActivationCode(activationCode, baseUrl, executor, handler, context) {
                    serial = it
                    code = activationCode
                    page = Page.VPN
                }
            },
            onBack = {
                if (serial == null) return@ActivationScreen
                serial = null
                page = if (serialActive(serial, baseUrl)) Page.VPN else Page.ACTIVATION
            },
        )

        // Once on the VPN page it stays there. Any other page goes to VPN only if the serial is
        // still active for the current base URL.
        page = if (page == Page.VPN) Page.VPN else if (serialActive(serial, baseUrl)) Page.VPN else Page.ACTIVATION
        VpnScreen(
            preferences,
            onExpired = {
                clearActivation(preferences)
                serial = null
                code = null
                page = Page.ACTIVATION
            },
            onBuy = { url ->
                startPayment(url, preferences, executor, handler, context, { serial = it }, { code = it }) { page = Page.ACTIVATION }
            },
        )
    }
}

@Composable
fun ActivationScreen(onSubmit: (String) -> Unit, onBack: () -> Unit) {
    var code by remember { mutableStateOf(TextFieldValue("")) }
    var error by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { focus.requestFocus() }
    val normalized = normalizeCode(code.text)
    // The button enables only when the displayed code is exactly 19 characters.
    val complete = visibleCode(code.text, normalized).length == 19

    Column(modifier = Modifier.fillMaxSize().background(EltetoColors.background).padding(horizontal = 28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Logo(120)
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.activate_title), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.activate_body),
            color = EltetoColors.muted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))
        // Any edit clears the previous error.
        BasicTextField(
            value = code,
            onValueChange = {
                code = it
                error = ""
            },
            modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("code"),
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(EltetoColors.emerald),
            visualTransformation = ActivationCodeTransformation,
            decorationBox = { input ->
                Box(
                    modifier = Modifier.fillMaxWidth().background(EltetoColors.surface, RoundedCornerShape(8.dp)).border(1.dp, EltetoColors.border, RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                    content = { input() },
                )
            },
        )
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = EltetoColors.danger, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = {
                if (!complete) {
                    error = "invalid_code"
                } else {
                    // Submits the normalized code, not the raw field text.
                    onSubmit(normalized)
                }
            },
            enabled = complete,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EltetoColors.border, contentColor = Color.White),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            Text(stringResource(R.string.activate_button), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun VpnScreenContent(locations: MutableState<List<Location>>, preferences: SharedPreferences, selected: MutableState<String>, showList: MutableState<Boolean>) {
    // Loads the locations once per entry into composition.
    LaunchedEffect(Unit) { loadVpnLocations(locations) }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        locations.value.forEach { item ->
            val picked = item.id == selected.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Persists the chosen location before closing the list, so the choice
                        // survives the list being dismissed.
                        preferences.selectVpn(selected, item.id)
                        showList.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The flag and its trailing space are added only when Flags.emoji finds one for
                // the name.
                Text("${if (picked) "● " else "○ "}${Flags.emoji(item.name)?.plus(" ").orEmpty()}${item.name}", modifier = Modifier.weight(1f), color = if (picked) emerald else Color.White, fontSize = 18.sp)
                // Locations without an endpoint get no ping badge.
                item.endpoint?.let { PingBadge(it) }
            }
        }
    }
}

@Composable
fun VpnDismissButton(showList: MutableState<Boolean>) {
    TextButton(onClick = { showList.value = false }) { DismissButtonText() }
}

@Composable
private fun ConnectionTimer(since: Long, modifier: Modifier = Modifier) {
    // SystemClock.elapsedRealtime is immune to wall-clock changes.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on `since`, so a new connection start restarts the ticking loop. The loop ends only
    // when the effect leaves composition.
    androidx.compose.runtime.LaunchedEffect(since) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            // Wait until the next whole second counted from `since`, so the
            // displayed seconds change once per second.
            val wait = 1000L - ((now.longValue - since) % 1000L)
            delay(wait)
        }
    }
    // Whole seconds only, clamped at zero so a `since` later than now shows 00:00 instead of a
    // negative time.
    val elapsedSec = ((now.longValue - since) / 1000L).coerceAtLeast(0L)
    val h = elapsedSec / 3600
    val m = (elapsedSec % 3600) / 60
    val s = elapsedSec % 60
    // Hours appear only when nonzero and are never wrapped, e.g. 3725 s shows "1:02:05" and 125 s
    // shows "02:05".
    val text = if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    Text(
        text = text,
        modifier = modifier,
        color = muted,
        fontSize = 15.sp,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.Center,
    )
}
