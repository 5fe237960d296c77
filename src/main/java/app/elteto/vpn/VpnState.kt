package app.elteto.vpn

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Общее состояние VPN для UI и сервиса. Значения хранятся в Compose-состояниях,
 * UI просто подписывается на них.
 *
 * Все записи проходят через главный поток, поэтому [set] можно вызывать откуда угодно.
 */
object VpnState {

    var status: Status by mutableStateOf(Status.Disconnected)
        private set

    /** Поясняющий текст к [status]. */
    var message: String by mutableStateOf("")
        private set

    /** [SystemClock.elapsedRealtime] в момент подключения; 0 — если не подключены. */
    var connectedAt: Long by mutableLongStateOf(0L)
        private set

    private val main = Handler(Looper.getMainLooper())

    /**
     * The values change only later, on the main thread. Reading status right after set still
     * returns the previous values.
     */
    fun set(newStatus: Status, newMessage: String = "", newServer: Pair<String, Int>? = null) {
        main.post {
            // Сервер хранится только в состоянии Connected.
            server = if (newStatus == Status.Connected) newServer ?: server else null
            if (newStatus != Status.Connected) connectedAt = 0L
            else if (status != Status.Connected) connectedAt = SystemClock.elapsedRealtime()
            status = newStatus
            message = newMessage
        }
    }

    /** Была ли уже попытка автоподключения. */
    @Volatile
    var autoConnectTried: Boolean = false

    /** Адрес и порт сервера текущего подключения. */
    var server: Pair<String, Int>? by mutableStateOf(null)
        private set
}
