package app.elteto.vpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

private fun readLocations(state: MutableState<List<Location>>): List<Location> = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readSelected(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCount(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun selectLocation(preferences: SharedPreferences, selected: MutableState<String?>, s: String) {
    // In-memory state is updated first; apply() writes the preference asynchronously.
    setSelected(selected, s)
    preferences.edit().putString("location_id", s).apply()
}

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
    Accounts.api.activate(key) { result ->
        result.onSuccess {
            Session.saveToken(context, it)
            // The token is saved before the count is bumped, so anything reacting to the new count
            // already sees the new token.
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
    // Clears the previous error before the request so a stale message isn't shown while loading.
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
                // Only when no token is stored is the saved key retried; a token that exists but
                // was rejected goes straight to sign-in.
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
    // The selection is read again after the dialog, since it may have changed while the dialog was
    // open.
    val current = readSelected(state)
    if (result.resultCode == Activity.RESULT_OK && current != null) {
        // A missing location gives an empty name rather than blocking the connection.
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
    val selected = readSelected(state) ?: return
    // prepare returns null when VPN consent is already granted, and otherwise an intent for the
    // consent dialog.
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
    Log.d(TAG, "Кнопка подключения: status=${status}, страна=${readSelected(selected)}, стран=${readLocations(locations).size}")
    if (connected) {
        stopVpn(context)
    } else {
        val current = readSelected(selected)
        when {
            // A pending message, such as a failed list load, takes priority over the generic
            // "choose a country" text.
            current == null -> VpnState.set(Status.Error, readMessage(message) ?: "Выберите страну")
            // На Android 13+ один раз спрашиваем разрешение на уведомления.
            Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !preferences.getBoolean(NOTIFICATIONS_ASKED, false) -> {
                // The flag is stored before launching, so the prompt appears at most once even if
                // the dialog is dismissed.
                preferences.edit().putBoolean(NOTIFICATIONS_ASKED, true).apply()
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            else -> connectWithVpnPermission(context, vpnLauncher, location, selected)
        }
    }
}

@Composable
private fun buttonLabel(connected: Boolean, connecting: Boolean, scope: RowScope) {
    Text(
        when {
            // connected is checked before connecting, so it decides the label when both are true.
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
    reload(message, locations, selected, preferences, context, onSignIn, key, retries)
}

private const val TAG = "Elteto"

/** Флаг «разрешение на уведомления уже спрашивали». */
private const val NOTIFICATIONS_ASKED = "notifications_asked"
