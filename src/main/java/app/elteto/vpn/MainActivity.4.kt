package app.elteto.vpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge компоновка: приложение рисует за системными панелями.
        enableEdgeToEdge()
        setContent {
            EltetoTheme {
                val nav = rememberNavController()
                // После входа — в меню, стек навигации очищается.
                val goHome: () -> Unit = {
                    nav.navigate("menu") {
                        // Clearing the whole back stack keeps Back from returning to login or
                        // register after sign-in.
                        popUpTo(0) { inclusive = true }
                        // launchSingleTop prevents a second copy of the destination from being
                        // stacked.
                        launchSingleTop = true
                    }
                }
                val goLogin: () -> Unit = {
                    nav.navigate("login") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
                NavHost(navController = nav, startDestination = "login") {
                    composable("login") { LoginScreen(this@MainActivity, goHome) }
                    composable("register") {
                        // Back from registration pops to the login screen beneath it.
                        RegisterScreen(this@MainActivity, onDone = goHome) { nav.popBackStack() }
                    }
                    composable("menu") {
                        MenuScreen(
                            nav = nav,
                            state = rememberMenuState(),
                            a = LocalContext.current.app
                        )
                    }
                    composable("servers") {
                        ServersScreen(
                            goBack = { nav.popBackStack() },
                            application = LocalContext.current.app,
                            key = device().publicKey,
                            onOpenMenu = { nav.popBackStack() },
                            onSessionExpired = goLogin
                        )
                    }
                    composable("connection") {
                        ConnectionScreen(
                            nav = nav,
                            loadSnapshot = { ConnectionSnapshotBuilder.fromState() }
                        )
                    }
                    composable("plans") {
                        PlansScreen(
                            nav = nav,
                            key = device().publicKey,
                            onSessionExpired = goLogin
                        )
                    }
                    composable("help") {
                        HelpScreen(
                            nav = nav,
                            onDowngraded = {
                                // Возвращаемся на главный экран VPN.
                                nav.navigate("vpn") {
                                    popUpTo(0) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                    composable("devices") {
                        DevicesScreen(
                            nav = nav,
                            devices = rememberAccountDevices(
                                loader = { fetchDevices(device().publicKey) }
                            )
                        )
                    }
                    composable("settings") { SettingsScreen(nav = nav) }
                    composable("about") { AboutScreen(nav = nav) }
                    composable("vpn") {
                        VpnScreen(
                            key = device().publicKey,
                            onOpenMenu = { nav.navigate("menu") { launchSingleTop = true } },
                            onSessionExpired = {
                                nav.navigate("login") {
                                    popUpTo(0) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/** Главный экран VPN: кнопка подключения, статус и выбор страны. */
@Composable
fun VpnScreen(key: String, onOpenMenu: () -> Unit, onSessionExpired: () -> Unit) {
    val context = LocalContext.current
    // The same prefs file and "location_id" key are read on start and written in reload() and in
    // the picker.
    val prefs = remember { context.getSharedPreferences("elteto_prefs", Context.MODE_PRIVATE) }
    var locations by remember { mutableStateOf<List<Location>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The saved choice is used at once but is checked against the fetched list in reload().
    var selectedId by remember { mutableStateOf<String?>(prefs.getString("location_id", null)) }
    var showPicker by remember { mutableStateOf(false) }
    // Счётчик, по изменению которого перезапускается загрузка локаций.
    var reloadTick by remember { mutableStateOf(0) }

    val status = VpnState.status
    // busy means Connecting only; dialing also covers Connected and locks country selection.
    val busy = status == Status.Connecting
    val connected = status == Status.Connected
    val dialing = busy || connected

    // Загружает локации в фоне, результат применяется в главном потоке.
    fun reload() {
        loadError = null
        val main = ContextCompat.getMainExecutor(context)
        thread {
            try {
                val ls = fetchLocations(key)
                // List state, prefs and the navigation callback are only touched on the main
                // thread; the network call stays on the worker thread.
                main.execute {
                    locations = ls
                    // Pick again when there is no saved choice or the saved id is missing from the
                    // new list. A still-valid choice is kept.
                    if (selectedId == null || ls.none { it.id == selectedId }) {
                        // Prefer the "auto" location, otherwise the first one; an empty list
                        // leaves selectedId null, and that null is also written to prefs.
                        selectedId = ls.find { it.id == "auto" }?.id ?: ls.firstOrNull()?.id
                        prefs.edit { putString("location_id", selectedId) }
                    }
                }
            } catch (t: Throwable) {
                main.execute {
                    // An expired session leaves the screen through onSessionExpired instead of
                    // showing an error with a retry button.
                    if (t is SessionExpiredException) {
                        Log.w("Elteto", "Сессия истекла — на вход")
                        onSessionExpired()
                    } else {
                        Log.e("Elteto", "Не удалось загрузить локации", t)
                        // Fall back to the class name so the error line is never blank when the
                        // exception has no message.
                        loadError = t.message ?: t.javaClass.simpleName
                    }
                }
            }
        }
    }

    // Loads on first composition and again whenever reloadTick changes.
    LaunchedEffect(reloadTick) {
        reload()
    }
    val picked = locations.find { it.id == selectedId }

    fun connect(loc: Location) {
        Log.d("Elteto", "Connect '${loc.id}'")
        selectedId = loc.id
        // Clear leftover message and server data from an earlier session before showing
        // Connecting.
        VpnState.reset()
        VpnState.status = Status.Connecting
        // The service reads the region id and display name from these extras.
        context.startService(Intent(context, EltetoVpnService::class.java).apply {
            putExtra(EltetoVpnService.EXTRA_REGION, loc.id)
            putExtra(EltetoVpnService.EXTRA_SERVER, loc.name)
        })
    }
    // Connect only if the user accepted the VPN dialog. picked is read when the result arrives,
    // and a session that is already Connected is not started twice.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            picked?.let { loc ->
                if (VpnState.status != Status.Connected) connect(loc)
            }
        }
    }

    // Запрашивает системное разрешение VPN, если оно ещё не выдано, иначе подключается.
    fun connectWithVpnPermission(loc: Location) {
        // prepare returns an Intent when the user still has to grant VPN consent, and null once it
        // has been granted.
        val prepare = VpnService.prepare(context)
        if (prepare != null) {
            Log.d("Elteto", "Нужно разрешение VPN — показываем системный диалог")
            permissionLauncher.launch(prepare)
        } else {
            connect(loc)
        }
    }

    // The result is ignored on purpose: connecting goes on whether notifications were allowed or
    // denied.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        picked?.let { loc -> connectWithVpnPermission(loc) }
    }

    // Автоподключение при запуске, если оно включено в настройках.
    LaunchedEffect(locations) {
        // Auto-connect runs at most once per VpnState.autoConnectTried flag, and only if VPN
        // consent is already granted, so no system dialog appears on its own at startup.
        if (locations.isNotEmpty() && !VpnState.autoConnectTried &&
            status == Status.Disconnected && AppSettings.autoConnect(context) && picked != null &&
            VpnService.prepare(context) == null
        ) {
            // The flag is set before connecting so that a later change of locations does not start
            // a second attempt.
            VpnState.autoConnectTried = true
            Log.d("Elteto", "Автоподключение при запуске")
            connectWithVpnPermission(picked)
        }
    }

    val statusText = when (status) {
        Status.Disconnected -> "Отключено"
        // While connecting, show the service's progress message if it has set one.
        Status.Connecting -> VpnState.message.ifEmpty { "Подключаемся…" }
        Status.Connected -> "Защищено"
        Status.Error -> "Ошибка: ${VpnState.message}"
    }

    Box(modifier = Modifier.fillMaxSize().background(Night).statusBarsPadding().padding(24.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Header()
            MenuButton(onOpenMenu)
        }

        Button(
            onClick = {
                if (busy) {
                    Log.d("Elteto", "Нажата кнопка ОСТАНОВИТЬ")
                    VpnState.reset()
                    VpnState.status = Status.Disconnected
                    context.startService(Intent(context, EltetoVpnService::class.java).apply {
                        action = EltetoVpnService.ACTION_STOP
                    })
                } else if (connected) {
                    EltetoTunnel.disconnect(context)
                } else {
                    // With no location resolved yet, the tap does nothing.
                    val region = picked ?: return@Button
                    Log.d("Elteto", "Нажата кнопка ПОДКЛЮЧИТЬ (region=${region.id})")
                    // On Android 13 and later, notification permission is requested first;
                    // connecting then continues from notificationLauncher's callback.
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
                containerColor = if (connected) Emerald else Indigo,
                contentColor = if (connected) Night else Color.White
            ),
            border = if (connected) null else BorderStroke(2.dp, Emerald)
        ) {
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
            color = if (status == Status.Error) Color(0xFFFF8A80) else Color.White,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        // The timer row needs a real start time, so it stays hidden while connectedAt is still 0.
        if (connected && VpnState.connectedAt > 0) {
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.Center).offset(y = 156.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ConnectionTimer(VpnState.connectedAt)
                // The ping indicator appears only when the service has recorded a server.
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
                Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp)
                TextButton(onClick = { reload() }) { Text("Повторить") }
                Spacer(Modifier.height(8.dp))
            }

            // Выбор страны с флагами.
            val countryTitle = picked?.name ?: when {
                // When no location is picked, the title reflects the load state: failed, still
                // loading, or loaded with nothing chosen.
                loadError != null -> "Не удалось загрузить"
                locations.isEmpty() -> "Загрузка…"
                else -> "Выберите страну"
            }
            val emoji = picked?.let { Flags.emoji(it.name) }

            Column(
                modifier = Modifier.fillMaxWidth().background(Indigo, RoundedCornerShape(16.dp))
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
                        Text("Страна", color = Muted, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(countryTitle, color = Color.White, fontSize = 18.sp)
                    }
                    Text(
                        "Сменить",
                        color = if (!dialing && locations.isNotEmpty()) Emerald else Muted,
                        fontSize = 14.sp
                    )
                }
                if (dialing) {
                    Spacer(Modifier.height(6.dp))
                    Text("Отключите VPN, чтобы сменить страну", color = Muted, fontSize = 12.sp)
                }
            }
        }
    }

    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = { TextButton(onClick = { showPicker = false }) { Text("Закрыть") } },
            title = { Text("Страна") },
            text = {
                Column {
                    if (locations.isEmpty()) {
                        Text("Загрузка списка стран…", color = Color.White)
                    } else {
                        locations.forEach { loc ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    selectedId = loc.id
                                    // A manual choice is saved right away, so the next launch
                                    // restores it in place of the fallback in reload().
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
