package app.elteto.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Changing this name makes keys saved under the old name unreadable, so the activation screen
 * comes back.
 */
private const val KEY_NAME = "activation_key"

private fun startVpn(context: Context, locationId: String, locationName: String) {
    context.startService(
        Intent(context, EltetoVpnService::class.java)
            .setAction("app.elteto.vpn.START")
            .putExtra("location", locationId)
            .putExtra("location_name", locationName)
    )
}

private fun stopVpn(context: Context) {
    context.startService(
        Intent(context, EltetoVpnService::class.java)
            .setAction("app.elteto.vpn.STOP")
    )
}

// Имя установленной версии приложения или «?», если оно не задано.
fun appVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"

@Composable
fun EltetoApp() {
    val context = LocalContext.current

    // Ключ активации как состояние: нет ключа — показываем активацию,
    // есть — сразу переходим к главному экрану.
    var activationKey by remember { mutableStateOf(SecureStore.get(context, KEY_NAME)) }

    // Текущий шаг входа или регистрации.
    var authScreen by remember { mutableStateOf(AuthScreen.Key) }
    // Carries the email from the Email step to the Code step.
    var regEmail by remember { mutableStateOf("") }
    var generatedKey by remember { mutableStateOf("") }
    // Страницы главного экрана — только когда ключ введён.
    var page by remember { mutableStateOf(Page.Main) }

    // Copied into a local val because a delegated state var can't be smart-cast; the Page branches
    // need a non-null key.
    val storedKey = activationKey
    val referralCount = Referral.opened

    // Переход по реферальной ссылке открывает регистрацию.
    LaunchedEffect(referralCount) {
        // Re-checked on every change of Referral.opened, but only moves to registration from the
        // activation step with no key, so a signed-in user or one mid-registration stays put.
        if (Referral.opened > 0 && activationKey == null && authScreen == AuthScreen.Key) {
            authScreen = AuthScreen.Email
        }
    }

    when (authScreen) {
        // The Key step is both the activation screen and the main app: a non-null key picks the
        // main app.
        AuthScreen.Key -> if (storedKey != null) {
            when (page) {
                Page.Main -> {
                    VpnScreen(
                        activationKey = storedKey,
                        onMenu = { page = Page.Menu },
                        onLogout = {
                            SecureStore.put(context, KEY_NAME, null)
                            activationKey = null
                            page = Page.Main
                        }
                    )
                    NoticesDialog()
                }
                Page.Menu -> MenuScreen(
                    onBack = { page = Page.Main },
                    onNavigate = { selected -> page = selected }
                )
                // Logout clears the stored key and the state, and resets page so the next sign-in
                // opens on Page.Main.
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
            ActivationScreen(
                onKeyChange = { key ->
                    activationKey = key
                },
                onNext = { authScreen = AuthScreen.Email }
            )
        }
        AuthScreen.Email -> RegisterEmailScreen(
            onBack = { authScreen = AuthScreen.Key },
            onNext = { email ->
                regEmail = email
                authScreen = AuthScreen.Code
            }
        )
        // The key is saved before the state changes. Since activationKey is already set, returning
        // to Key from Created opens the main app.
        AuthScreen.Code -> VerifyCodeScreen(
            email = regEmail,
            onBack = { authScreen = AuthScreen.Email },
            onSuccess = { key ->
                SecureStore.put(context, KEY_NAME, key)
                activationKey = key
                generatedKey = key
                authScreen = AuthScreen.Created
            }
        )
        // Clearing generatedKey drops the shown key from UI state once the user is done.
        AuthScreen.Created -> KeyCreatedScreen(
            key = generatedKey,
            onDone = {
                // Ключ уже сохранён и показан — переходим к главному экрану.
                generatedKey = ""
                authScreen = AuthScreen.Key
            }
        )
    }
}
