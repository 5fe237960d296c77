/*
 * Hosts the app's Compose UI and the steps that lead from a stored activation key to a running
 * VPN. MainActivity sets up Accounts and ServerConfig, passes invite links to Referral, and then
 * composes EltetoApp, which chooses between the sign-in steps (Key, Email, Code, Created) and the
 * signed-in pages by the stored key and the current Page. VpnScreen loads locations on a
 * background thread and keeps the chosen id in the "elteto_prefs" file under "location_id". It
 * asks for notification and VPN permission before it starts EltetoVpnService, and it reads
 * connection status from VpnState. The top-level helpers below it take MutableState holders as
 * parameters and run the same steps through runAsync and callbacks. ConnectionTimer counts up from
 * VpnState.connectedAt.
 */
package app.elteto.vpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import kotlin.concurrent.thread
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import android.os.SystemClock
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.delay

/**
 * onCreate initialises Accounts and ServerConfig before setContent, so both are set up before any
 * composable calls Accounts.api or ServerConfig.api.
 */
class MainActivity : ComponentActivity() {

    // An invite link can arrive while the activity is already running,
    // not only on a cold start.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openInvite(intent)
    }

    /**
     * Hand the intent's link to [Referral] and count it as opened when it was handled.
     */
    private fun openInvite(intent: Intent?) {
        // Referral.opened goes up only when handleLink returns true. EltetoApp reads this counter
        // as a LaunchedEffect key and uses it to move a signed-out user to registration. A null
        // intent or an intent without data passes null to handleLink.
        if (Referral.handleLink(this, intent?.data)) Referral.opened++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge компоновка: приложение рисует за системными панелями.
        enableEdgeToEdge()
        // Both objects get the application context, which is not tied to the lifetime of this
        // activity.
        Accounts.init(applicationContext)
        ServerConfig.init(applicationContext)
        // The link is read only on a fresh start. When the activity is recreated, for example on
        // rotation, the same launch intent comes back, and reading it again would count the invite
        // twice.
        if (savedInstanceState == null) openInvite(intent)
        setContent {
            EltetoTheme {
                EltetoApp()
                // UpdatePrompt is composed next to EltetoApp, so it appears whichever screen
                // EltetoApp shows.
                UpdatePrompt()
            }
        }
    }
}

/**
 * Name of the SecureStore entry that holds the activation key. onVerified writes it, and logout
 * and an expired session set it to null.
 */
private const val KEY_NAME = "activation_key"

/**
 * Sends ACTION_START with the location id and display name as extras. The helpers pass an empty
 * name when no Location object is at hand.
 */
private fun startVpn(context: Context, locationId: String, locationName: String) {
    context.startService(
        Intent(context, EltetoVpnService::class.java)
            .setAction(EltetoVpnService.ACTION_START)
            .putExtra(EltetoVpnService.EXTRA_LOCATION, locationId)
            .putExtra(EltetoVpnService.EXTRA_LOCATION_NAME, locationName)
    )
}

/**
 * Stops the VPN by sending ACTION_STOP through startService, the same route the start request
 * takes. This intent carries no extras.
 */
internal fun stopVpn(context: Context) {
    context.startService(
        Intent(context, EltetoVpnService::class.java)
            .setAction(EltetoVpnService.ACTION_STOP)
    )
}

// Имя установленной версии приложения или «?», если оно не задано.
fun appVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"

/**
 * Decides the screen in two levels. authScreen is checked first, and only on the Key step does the
 * stored key choose between the signed-in pages and ActivationScreen. Everything here is kept with
 * remember, so the auth step and the page start over when the activity is recreated, and
 * activationKey is read again from SecureStore.
 */
@Composable
fun EltetoApp() {
    val context = LocalContext.current

    // Ключ активации как состояние: нет ключа — показываем активацию,
    // есть — сразу переходим к главному экрану.
    var activationKey by remember { mutableStateOf(SecureStore.get(context, KEY_NAME)) }

    // Текущий шаг входа или регистрации.
    var authScreen by remember { mutableStateOf(AuthScreen.Key) }
    // Carries the address entered on RegisterEmailScreen over to VerifyCodeScreen.
    var regEmail by remember { mutableStateOf("") }
    // Holds the newly issued key only between the Code and Created steps. Continue sets it back to
    // an empty string.
    var generatedKey by remember { mutableStateOf("") }
    // Страницы главного экрана — только когда ключ введён.
    var page by remember { mutableStateOf(Page.Main) }

    // activationKey is a delegated property, and Kotlin does not smart-cast delegated properties.
    // This local copy lets the Key branch pass a non-null String.
    val storedKey = activationKey
    // The count is the effect key, so the effect runs again each time a recomposition sees a new
    // value.
    val referralCount = Referral.opened

    // Переход по реферальной ссылке открывает регистрацию.
    LaunchedEffect(referralCount) {
        // Only a signed-out user on the Key step is moved. Someone who is signed in, or is already
        // on the Email or Code step, stays where they are. Example: opened = 1, no key, Key step →
        // Email.
        if (Referral.opened > 0 && activationKey == null && authScreen == AuthScreen.Key) {
            authScreen = AuthScreen.Email
        }
    }

    when (authScreen) {
        // When a key is stored, the Key step shows the signed-in pages, and `page` picks among
        // them. With no key it shows ActivationScreen.
        AuthScreen.Key -> if (storedKey != null) {
            when (page) {
                Page.Main -> {
                    // onSessionExpired clears the stored key and the remembered key. On the next
                    // recomposition this branch shows ActivationScreen, and page is set back to
                    // Main so the next sign-in opens on the main page.
                    VpnScreen(
                        key = storedKey,
                        onOpenMenu = { page = Page.Menu },
                        onSessionExpired = {
                            SecureStore.put(context, KEY_NAME, null)
                            activationKey = null
                            page = Page.Main
                        }
                    )
                    // The notices dialog is composed only on the main page, on top of VpnScreen.
                    NoticesDialog()
                }
                Page.Menu -> MenuScreen(
                    onBack = { page = Page.Main },
                    onNavigate = { selected -> page = selected }
                )
                // Back from the key page returns to the menu. Logout clears the key in the same
                // way as an expired session.
                Page.Key -> KeyScreen(
                    activationKey = storedKey,
                    onBack = { page = Page.Menu },
                    onLogout = {
                        SecureStore.put(context, KEY_NAME, null)
                        activationKey = null
                        page = Page.Main
                    }
                )
                Page.Profile -> PlaceholderScreen(
                    title = "Профиль",
                    text = "Здесь появятся ваша почта, список подключённых устройств (до 10) и сброс ключа по почте.",
                    onBack = { page = Page.Menu }
                )
                Page.Settings -> SettingsScreen(
                    onBack = { page = Page.Menu }
                )
                Page.Payments -> TariffsScreen(
                    onBack = { page = Page.Menu }
                )
                Page.Invite -> InviteScreen(
                    onBack = { page = Page.Menu }
                )
            }
        } else {
            // onActivated sets only the remembered key, and the branch then switches to the pages
            // on the next recomposition. Nothing is written to SecureStore in this callback.
            ActivationScreen(
                onActivated = { key ->
                    activationKey = key
                },
                onNoKey = { authScreen = AuthScreen.Email }
            )
        }
        // The address is stored before the step changes, so VerifyCodeScreen gets it on its first
        // composition.
        AuthScreen.Email -> RegisterEmailScreen(
            onBack = { authScreen = AuthScreen.Key },
            onCodeSent = { email ->
                regEmail = email
                authScreen = AuthScreen.Code
            }
        )
        // onVerified saves the key to SecureStore, sets the remembered key, and keeps a copy for
        // display. Because activationKey is already set, Continue on the Created step goes
        // straight to the signed-in pages.
        AuthScreen.Code -> VerifyCodeScreen(
            email = regEmail,
            onBack = { authScreen = AuthScreen.Email },
            onVerified = { key ->
                SecureStore.put(context, KEY_NAME, key)
                activationKey = key
                generatedKey = key
                authScreen = AuthScreen.Created
            }
        )
        // Continue returns to the Key step. The key is stored by then, so the main page appears
        // rather than activation.
        AuthScreen.Created -> KeyCreatedScreen(
            key = generatedKey,
            onContinue = {
                // Ключ уже сохранён и показан — переходим к главному экрану.
                generatedKey = ""
                authScreen = AuthScreen.Key
            }
        )
    }
}

/**
 * Each of these one-line helpers reads or writes the .value of a MutableState holder that the
 * caller passes in. A write recomposes readers just as a direct state write does.
 */
private fun key(keyState: MutableState<String?>): String? = keyState.value
private fun setKey(keyState: MutableState<String?>, value: String?) { keyState.value = value }
private fun setScreen(screenState: MutableState<AuthScreen>, value: AuthScreen) { screenState.value = value }
private fun setEmail(emailState: MutableState<String>, value: String) { emailState.value = value }
private fun setCode(codeState: MutableState<String>, value: String) { codeState.value = value }
private fun setPage(pageState: MutableState<Page>, value: Page) { pageState.value = value }
private fun screen(screenState: MutableState<AuthScreen>): AuthScreen = screenState.value
private fun email(emailState: MutableState<String>): String = emailState.value
private fun code(codeState: MutableState<String>): String = codeState.value
private fun page(pageState: MutableState<Page>): Page = pageState.value
/**
 * Opens the menu page; this has the same effect as returnToMenu.
 */
private fun openMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
// Stop the VPN, drop the session and the key, and go back to the main page.
private fun resetSession(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { stopVpn(context); Session.clear(context); setKey(keyState, null); setPage(pageState, Page.Main) }
/**
 * Goes back to the main page without touching the key or the VPN.
 */
private fun goToMain(pageState: MutableState<Page>) = setPage(pageState, Page.Main)
/**
 * Switches to any page given by the caller, for example a menu entry.
 */
private fun openPage(pageState: MutableState<Page>, page: Page) = setPage(pageState, page)
// Back returns to the menu.
private fun returnToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
// Stop the VPN and log out, then clear the device session and return to the main page.
private fun logOutAccount(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { stopVpn(context); Accounts.api.logout { clearSession(context, keyState, pageState) } }
/**
 * Clears the device session and then the remembered key, and returns to Main. It is resetSession
 * without stopVpn, and logOutAccount uses it as the callback of Accounts.api.logout.
 */
private fun clearSession(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { Session.clear(context); setKey(keyState, null); setPage(pageState, Page.Main) }
/**
 * closeToMenu, dismissToMenu, leaveToMenu and exitToMenu each set Page.Menu, the same as
 * returnToMenu.
 */
private fun closeToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun dismissToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun leaveToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun exitToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
/**
 * Stores the entered key in the holder only; SecureStore is not written.
 */
private fun keyEntered(keyState: MutableState<String?>, key: String) = setKey(keyState, key)
// Switch between the email and the key auth screens.
private fun chooseEmail(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Email)
/**
 * Back to the key entry step.
 */
private fun chooseKey(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Key)
// A code was sent: remember where to, and move to the code screen.
private fun codeSent(emailState: MutableState<String>, screenState: MutableState<AuthScreen>, sentTo: String) { setEmail(emailState, sentTo); setScreen(screenState, AuthScreen.Code) }
// Back to the email screen; the entered email and code are kept.
private fun backToEmail(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Email)
// Save the issued key on the device and show it on the Created screen.
private fun activateKey(context: Context, keyState: MutableState<String?>, codeState: MutableState<String>, screenState: MutableState<AuthScreen>, key: String) { SecureStore.put(context, KEY_NAME, key); setKey(keyState, key); setCode(codeState, key); setScreen(screenState, AuthScreen.Created) }
// Clear the code and go to the key screen.
private fun clearCodeAndShowKey(codeState: MutableState<String>, screenState: MutableState<AuthScreen>) { setCode(codeState, ""); setScreen(screenState, AuthScreen.Key) }
/**
 * The logo drawn at 56 dp, beside a two-line wordmark with "VPN" spaced out in the accent colour.
 */
@Composable
fun Header() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(R.drawable.ic_elteto_logo), contentDescription = "Elteto", modifier = Modifier.size(56.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text("elteto", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Medium)
            Text("VPN", color = emerald, fontSize = 12.sp, letterSpacing = 6.sp)
        }
    }
}

/** Главный экран VPN: кнопка подключения, статус и выбор страны. */
@Composable
fun VpnScreen(key: String, onOpenMenu: () -> Unit, onSessionExpired: () -> Unit) {
    val context = LocalContext.current
    // Private preferences file. "location_id" here holds the last chosen location and is read on
    // first composition.
    val prefs = remember { context.getSharedPreferences("elteto_prefs", Context.MODE_PRIVATE) }
    var locations by remember { mutableStateOf<List<Location>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The saved id can belong to a location the server no longer lists. reload replaces it once
    // the list arrives.
    var selectedId by remember { mutableStateOf<String?>(prefs.getString("location_id", null)) }
    var showPicker by remember { mutableStateOf(false) }
    // Счётчик, по изменению которого перезапускается загрузка локаций.
    var reloadTick by remember { mutableStateOf(0) }

    // status is read during composition, so the button, icon and texts follow VpnState. dialing
    // covers both connecting and connected, and blocks changing the country.
    val status = VpnState.status
    val busy = status == Status.Connecting
    val connected = status == Status.Connected
    val dialing = busy || connected

    // Загружает локации в фоне, результат применяется в главном потоке.
    fun reload() {
        // The old error is cleared first, so the error text and the retry button disappear while
        // the new request runs.
        loadError = null
        val main = ContextCompat.getMainExecutor(context)
        // ServerConfig.api.locations() returns the list directly, so it runs on a new thread, and
        // every state write is posted back through the main executor.
        thread {
            try {
                val ls = ServerConfig.api.locations()
                main.execute {
                    locations = ls
                    // Repairs the selection when it is missing or no longer listed. It prefers the
                    // "auto" entry, otherwise the first entry. Example: saved "de", list [auto,
                    // nl] → "auto"; list [nl, se] → "nl". An empty list gives null, and putString
                    // with null removes the key.
                    if (selectedId == null || ls.none { it.id == selectedId }) {
                        selectedId = ls.find { it.id == "auto" }?.id ?: ls.firstOrNull()?.id
                        prefs.edit { putString("location_id", selectedId) }
                    }
                }
            } catch (t: Throwable) {
                main.execute {
                    // An "unauthorized" ApiException means the session is gone, so the user is
                    // sent back to activation. Any other error shows its message, or the class
                    // name when there is none, such as "IOException".
                    if (t is ApiException && t.code == "unauthorized") {
                        Log.w(TAG, "Сессия истекла — на вход")
                        onSessionExpired()
                    } else {
                        Log.e(TAG, "Не удалось загрузить локации", t)
                        loadError = t.message ?: t.javaClass.simpleName
                    }
                }
            }
        }
    }

    // reload() is not suspending and returns at once, so this effect only starts the background
    // load, on first composition and whenever reloadTick changes.
    LaunchedEffect(reloadTick) {
        reload()
    }
    // Stays null until the list arrives, or when selectedId is not in it. Connect clicks do
    // nothing while it is null.
    val picked = locations.find { it.id == selectedId }

    // Sets the status to Connecting before the service reports anything, so the button turns into
    // a stop button at once.
    fun connect(loc: Location) {
        Log.d(TAG, "Connect '${loc.id}'")
        selectedId = loc.id
        VpnState.set(Status.Connecting)
        context.startService(Intent(context, EltetoVpnService::class.java).apply {
            putExtra(EltetoVpnService.EXTRA_LOCATION, loc.id)
            putExtra(EltetoVpnService.EXTRA_LOCATION_NAME, loc.name)
        })
    }
    // Runs after the system VPN consent dialog. It connects only on RESULT_OK, only if a location
    // is picked, and only if the VPN is not already connected. If the user cancels, nothing
    // changes.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            picked?.let { loc ->
                if (VpnState.status != Status.Connected) connect(loc)
            }
        }
    }

    // Запрашивает системное разрешение VPN, если оно ещё не выдано, иначе подключается.
    fun connectWithVpnPermission(loc: Location) {
        // VpnService.prepare returns null when this app already holds VPN consent. Otherwise it
        // returns the intent for the system consent dialog.
        val prepare = VpnService.prepare(context)
        if (prepare != null) {
            Log.d(TAG, "Нужно разрешение VPN — показываем системный диалог")
            permissionLauncher.launch(prepare)
        } else {
            connect(loc)
        }
    }

    // The grant result is ignored, so the connection goes ahead whether notifications were allowed
    // or denied.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        picked?.let { loc -> connectWithVpnPermission(loc) }
    }

    // Автоподключение при запуске, если оно включено в настройках.
    LaunchedEffect(locations) {
        // Auto-connect needs all of these: locations loaded, no earlier attempt in this process
        // (VpnState.autoConnectTried), a disconnected status, the setting switched on, a picked
        // location, and VPN consent already given, so no dialog opens on its own. The effect is
        // checked again whenever locations changes.
        if (locations.isNotEmpty() && !VpnState.autoConnectTried &&
            status == Status.Disconnected && AppSettings.autoConnect(context) && picked != null &&
            VpnService.prepare(context) == null
        ) {
            // The flag is set before connecting, so a later locations change cannot start a second
            // attempt.
            VpnState.autoConnectTried = true
            Log.d(TAG, "Автоподключение при запуске")
            connectWithVpnPermission(picked)
        }
    }

    // While connecting, a progress message from VpnState replaces the default text. An error adds
    // the message after the "Ошибка:" prefix.
    val statusText = when (status) {
        Status.Disconnected -> "Отключено"
        Status.Connecting -> VpnState.message.ifEmpty { "Подключаемся…" }
        Status.Connected -> "Защищено"
        Status.Error -> "Ошибка: ${VpnState.message}"
    }

    Box(modifier = Modifier.fillMaxSize().background(night).statusBarsPadding().padding(24.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Header()
            MenuButton(onOpenMenu)
        }

        // The click acts on one of three states. While connecting it cancels: the status is marked
        // Disconnected at once and ACTION_STOP is sent. When connected it stops the VPN. Otherwise
        // it starts a connection.
        Button(
            onClick = {
                if (busy) {
                    Log.d(TAG, "Нажата кнопка ОСТАНОВИТЬ")
                    VpnState.set(Status.Disconnected)
                    context.startService(Intent(context, EltetoVpnService::class.java).apply {
                        action = EltetoVpnService.ACTION_STOP
                    })
                } else if (connected) {
                    stopVpn(context)
                } else {
                    // With no picked location the click does nothing.
                    val region = picked ?: return@Button
                    Log.d(TAG, "Нажата кнопка ПОДКЛЮЧИТЬ (region=${region.id})")
                    // On Android 13 (API 33, TIRAMISU) and later, notification permission is asked
                    // for first and the click ends here. The launcher callback then carries on to
                    // VPN consent and connecting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@Button
                    }
                    connectWithVpnPermission(region)
                }
            },
            modifier = Modifier.size(176.dp).align(Alignment.Center),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (connected) emerald else indigo,
                contentColor = if (connected) night else Color.White
            ),
            border = if (connected) null else BorderStroke(2.dp, emerald)
        ) {
            // Close while connecting, Lock when connected, Refresh otherwise.
            Icon(
                imageVector = if (busy) Icons.Default.Close
                              else if (connected) Icons.Default.Lock
                              else Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(52.dp)
            )
        }

        Text(
            text = statusText,
            modifier = Modifier.fillMaxWidth().align(Alignment.Center).offset(y = 128.dp),
            color = if (status == Status.Error) red else Color.White,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        // The timer and ping row appear only when connected with a recorded start time. The ping
        // indicator needs a known server as well.
        if (connected && VpnState.connectedAt > 0) {
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.Center).offset(y = 156.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ConnectionTimer(VpnState.connectedAt)
                VpnState.server?.let { srv ->
                    Spacer(Modifier.width(20.dp))
                    PingIndicator(srv)
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Ошибка загрузки локаций и повторная попытка.
            loadError?.let {
                Text(it, color = red, fontSize = 13.sp)
                // Retry calls reload() directly, so reloadTick stays the same.
                TextButton(onClick = { reload() }) { Text("Повторить") }
                Spacer(Modifier.height(8.dp))
            }

            // Выбор страны с флагами.
            val countryTitle = picked?.name ?: when {
                loadError != null -> "Не удалось загрузить"
                locations.isEmpty() -> "Загрузка…"
                else -> "Выберите страну"
            }
            // Flags.emoji may return null, and then the row shows no flag.
            val emoji = picked?.let { Flags.emoji(it.name) }

            Column(
                modifier = Modifier.fillMaxWidth().background(indigo, RoundedCornerShape(16.dp))
                    .clickable(enabled = !dialing && locations.isNotEmpty()) {
                        showPicker = true
                    }
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (emoji != null) {
                        Text(emoji, fontSize = 32.sp)
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Страна", color = muted, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(countryTitle, color = Color.White, fontSize = 18.sp)
                    }
                    Text(
                        "Сменить",
                        color = if (!dialing && locations.isNotEmpty()) emerald else muted,
                        fontSize = 14.sp
                    )
                }
                // Explains why the row is disabled while connecting or connected.
                if (dialing) {
                    Spacer(Modifier.height(6.dp))
                    Text("Отключите VPN, чтобы сменить страну", color = muted, fontSize = 12.sp)
                }
            }
        }
    }

    // Picking a row saves the id to state and preferences and closes the dialog. It does not
    // connect; the main button does that.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = { TextButton(onClick = { showPicker = false }) { Text("Закрыть") } },
            title = { Text("Страна") },
            text = {
                Column {
                    // The empty list case is unreachable from the row, because the row is disabled
                    // while empty. The text covers the dialog being open when the list is empty.
                    if (locations.isEmpty()) {
                        Text("Загрузка списка стран…", color = Color.White)
                    } else {
                        locations.forEach { loc ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    selectedId = loc.id
                                    prefs.edit { putString("location_id", loc.id) }
                                    showPicker = false
                                }.padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Flags.emoji(loc.name)?.let { Text(it, fontSize = 22.sp); Spacer(Modifier.width(10.dp)) }
                                Text(loc.name, color = Color.White, fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Readers and setters for the holders used by the helper functions below.
 */
private fun readLocations(state: MutableState<List<Location>>): List<Location> = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readSelected(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun setLocations(state: MutableState<List<Location>>, value: List<Location>) { state.value = value }

private fun setSelected(state: MutableState<String?>, value: String) { state.value = value }

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCount(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Writes the selection to the holder and to "location_id". apply() queues the disk write without
 * waiting for it.
 */
private fun selectLocation(preferences: SharedPreferences, selected: MutableState<String?>, s: String) {
    setSelected(selected, s)
    preferences.edit().putString("location_id", s).apply()
}

/**
 * Same as selectLocation, but for a holder that cannot be null. VpnScreenContent uses it.
 */
private fun SharedPreferences.selectVpn(selected: MutableState<String>, s: String) {
    selected.value = s
    edit().putString("location_id", s).apply()
}

/** Загружает страны в состояние и сразу меряет отклик до серверов. */
private fun loadVpnLocations(locations: MutableState<List<Location>>) {
    // Only success is handled: the list is replaced, and pings are started for every location that
    // has an endpoint. On failure the list stays as it was.
    runAsync({ ServerConfig.api.locations() }) { result ->
        result.onSuccess { setLocations(locations, it); refreshPings(locations) }
    }
}

@Composable
private fun DismissButtonText() {
    Text("Закрыть")
}

/**
 * markBusy and clearBusy set the busy holder to true and false.
 */
private fun markBusy(busy: MutableState<Boolean>) {
    setBusy(busy, true)
}

private fun clearBusy(busy: MutableState<Boolean>) {
    setBusy(busy, false)
}

/** Второй шанс после unauthorized: пробуем перепривязаться по ключу. */
private fun recover(
    key: String,
    context: Context,
    retries: MutableState<Int>,
    onSignIn: () -> Unit,
    message: MutableState<String?>,
) {
    // Activates with the key. On success it saves the returned token and adds one to retries.
    // invalid_key sends the user to sign-in, and any other error shows its message or a fallback.
    Accounts.api.activate(key) { result ->
        result.onSuccess {
            Session.saveToken(context, it)
            setCount(retries, readCount(retries) + 1)
        }
        result.onFailure { error ->
            if (error is ApiException && error.code == "invalid_key") onSignIn()
            else setMessage(message, error.message ?: "Не удалось войти")
        }
    }
}

/** Обновляет список стран с сервера. */
private fun reload(
    message: MutableState<String?>,
    locations: MutableState<List<Location>>,
    selected: MutableState<String?>,
    preferences: SharedPreferences,
    context: Context,
    onSignIn: () -> Unit,
    key: String,
    retries: MutableState<Int>,
) {
    // Clears the message, then loads in the background. runAsync passes a Result to the callback,
    // and each branch below handles one outcome.
    setMessage(message, null)
    runAsync({ ServerConfig.api.locations() }) { result ->
        result.onSuccess { list ->
            Log.d(TAG, "Стран получено: ${list.size}")
            setLocations(locations, list)
            // Сразу меряем отклик до серверов.
            PingCache.refresh(list.mapNotNull { it.endpoint })
            if (list.isEmpty()) {
                setMessage(message, "Сервер не вернул ни одной страны")
            }
            // Если сохранённая страна больше не существует — берём первую.
            val validId = list.firstOrNull { it.id == readSelected(selected) }?.id
            if (validId == null) {
                val first = list.firstOrNull()?.id
                if (first != null) selectLocation(preferences, selected, first)
            }
        }
        result.onFailure { error ->
            if (error is ApiException && error.code == "unauthorized") {
                // With no saved token, recover tries to bind again by key. With a token present,
                // the server refused it, so the user goes to sign-in.
                if (Session.token(context) == null) recover(key, context, retries, onSignIn, message)
                else onSignIn()
            } else {
                setMessage(message, error.message ?: "Не удалось загрузить список стран")
            }
        }
    }
}

/** После диалога разрешения VPN подключаем. */
private fun onVpnResult(
    context: Context,
    location: Location?,
    state: MutableState<String?>,
    result: ActivityResult,
) {
    // Runs after the VPN consent dialog. It starts the VPN only when consent was given and a
    // location id is selected; in any other case it shows an error status. The name falls back to
    // an empty string.
    val current = readSelected(state)
    if (result.resultCode == Activity.RESULT_OK && current != null) {
        startVpn(context, current, location?.name ?: "")
    } else {
        VpnState.set(Status.Error, "Разрешение VPN не выдано")
    }
}

/** Просит разрешение VPN, если ещё не дано, и подключается. */
private fun connectWithVpnPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    location: Location?,
    state: MutableState<String?>,
) {
    // Does nothing when no location is selected.
    val selected = readSelected(state) ?: return
    val intent = VpnService.prepare(context)
    Log.d(TAG, if (intent != null) "Запрашиваем разрешение VPN" else "Разрешение VPN уже есть")
    if (intent != null) {
        launcher.launch(intent)
    } else {
        startVpn(context, selected, location?.name ?: "")
    }
}

/** Вызывается после диалога разрешения уведомлений. */
private fun onNotificationResult(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    location: Location?,
    state: MutableState<String?>,
    granted: Boolean,
) {
    // Не зависит от того, выдано ли — подключаемся в любом случае.
    connectWithVpnPermission(context, launcher, location, state)
}

/** Нажатие на кнопку подключения/отключения. */
private fun toggle(
    status: Status,
    connected: Boolean,
    context: Context,
    preferences: SharedPreferences,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selected: MutableState<String?>,
    locations: MutableState<List<Location>>,
    message: MutableState<String?>,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    location: Location?,
) {
    // status is only logged; `connected` decides the branch.
    Log.d(TAG, "Кнопка подключения: status=${status}, страна=${readSelected(selected)}, стран=${readLocations(locations).size}")
    if (connected) {
        stopVpn(context)
    } else {
        // Checks in order: no selection gives an error status, using the current message if there
        // is one. Otherwise notification permission is asked for, but only once. Otherwise the VPN
        // consent and connect step runs.
        val current = readSelected(selected)
        when {
            current == null -> VpnState.set(Status.Error, readMessage(message) ?: "Выберите страну")
            // На Android 13+ один раз спрашиваем разрешение на уведомления.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !preferences.getBoolean(NOTIFICATIONS_ASKED, false) -> {
                // The flag is saved before the request, so a denial is not asked again on the next
                // tap, and that tap goes straight to connecting.
                preferences.edit().putBoolean(NOTIFICATIONS_ASKED, true).apply()
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            else -> connectWithVpnPermission(context, vpnLauncher, location, selected)
        }
    }
}

/**
 * Label for the toggle button. "Отключить" wins when connected, and "Отмена" shows while
 * connecting.
 */
@Composable
private fun buttonLabel(connected: Boolean, connecting: Boolean, scope: RowScope) {
    Text(
        when {
            connected -> "Отключить"
            connecting -> "Отмена"
            else      -> "Подключить"
        },
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/** «Повторить» на плашке ошибки — грузит список заново. */
private fun onRetry(
    message: MutableState<String?>,
    locations: MutableState<List<Location>>,
    selected: MutableState<String?>,
    preferences: SharedPreferences,
    context: Context,
    onSignIn: () -> Unit,
    key: String,
    retries: MutableState<Int>,
) {
    // Runs the same reload with the same holders and callbacks.
    reload(message, locations, selected, preferences, context, onSignIn, key, retries)
}

/**
 * Log tag for everything in this file.
 */
private const val TAG = "Elteto"

/** Флаг «разрешение на уведомления уже спрашивали». */
private const val NOTIFICATIONS_ASKED = "notifications_asked"

/**
 * A scrollable location list that marks the chosen entry with ● and others with ○, adds a flag
 * when there is one, and shows a ping badge for entries with an endpoint. The effect keyed on Unit
 * loads the list once each time this composable enters composition.
 */
@Composable
fun VpnScreenContent(locations: MutableState<List<Location>>, preferences: SharedPreferences, selected: MutableState<String>, showList: MutableState<Boolean>) {
    LaunchedEffect(Unit) { loadVpnLocations(locations) }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        locations.value.forEach { item ->
            val picked = item.id == selected.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // A tap saves the id and then closes the list.
                        preferences.selectVpn(selected, item.id)
                        showList.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${if (picked) "● " else "○ "}${Flags.emoji(item.name)?.plus(" ").orEmpty()}${item.name}", modifier = Modifier.weight(1f), color = if (picked) emerald else Color.White, fontSize = 18.sp)
                item.endpoint?.let { PingBadge(it) }
            }
        }
    }
}

@Composable
fun VpnDismissButton(showList: MutableState<Boolean>) {
    // Closes the list without changing the selection.
    TextButton(onClick = { showList.value = false }) { DismissButtonText() }
}

/**
 * `since` is a SystemClock.elapsedRealtime() value, the same clock this timer reads.
 */
@Composable
private fun ConnectionTimer(since: Long, modifier: Modifier = Modifier) {
    // SystemClock.elapsedRealtime is immune to wall-clock changes.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The loop restarts whenever `since` changes, which happens on a new connection. It ends when
    // the timer leaves composition.
    LaunchedEffect(since) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            // Wait until the next whole second counted from `since`, so the
            // displayed seconds change once per second.
            val wait = 1000L - ((now.longValue - since) % 1000L)
            delay(wait)
        }
    }
    // Clamped at zero, so a start time later than now shows 00:00.
    val elapsedSec = ((now.longValue - since) / 1000L).coerceAtLeast(0L)
    val h = elapsedSec / 3600
    val m = (elapsedSec % 3600) / 60
    val s = elapsedSec % 60
    // Hours appear only from one hour up. 3725 s → h = 1, m = 2, s = 5 → "1:02:05"; 65 s →
    // "01:05".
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
