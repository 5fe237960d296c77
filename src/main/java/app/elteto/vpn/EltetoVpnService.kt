/*
 * Runs the VPN as a foreground service: onStartCommand treats ACTION_STOP as a stop and any other
 * intent as a start, and a start shows a "connecting" notification and then calls connect. connect
 * runs one background thread at a time, which fetches outbounds, builds the TUN interface, starts
 * XrayCore on its descriptor and publishes each step through VpnState. The stopRequested flag is
 * set by stop, revoke and destroy, and the worker checks it between steps so that a stop that
 * arrives mid-connect still ends in cleanup. cleanup is the shared teardown for every path: it
 * removes the notification, stops the core and closes the tunnel.
 */
package app.elteto.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlin.concurrent.thread

/**
 * VPN-сервис: поднимает TUN-интерфейс и запускает ядро Xray для выбранной локации.
 * Запуск — с extra [EXTRA_LOCATION] (id локации), остановка — по [ACTION_STOP]
 * или при отзыве разрешения. Статус всё время публикуется в [VpnState].
 */
class EltetoVpnService : VpnService() {

    /**
     * The current tunnel descriptor. The worker thread writes it and cleanup clears it, which may
     * happen on the main thread.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Holds the single connect thread. connect returns at once while this thread is alive.
     */
    @Volatile private var worker: Thread? = null
    /**
     * connect resets this flag at the start of each attempt. The worker reads it after fetching
     * outbounds and again after starting the core.
     */
    @Volatile private var stopRequested = false
    @Volatile private var locationName: String = ""

    override fun onCreate() {
        super.onCreate()
        ServerConfig.init(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_START is never compared here, so it reaches the start branch through else like
        // any other action, including a null intent.
        when (intent?.action) {
            ACTION_STOP -> {
                // The flag is set before teardown so that a worker still in the middle of
                // connecting sees the stop and does not report Connected.
                stopRequested = true
                disconnect()
                stopSelf()
            }
            else -> {
                val location = intent?.getStringExtra(EXTRA_LOCATION)
                // A null intent also ends up here, because intent?.getStringExtra yields null and
                // the service reports an error and stops.
                if (location.isNullOrBlank()) {
                    VpnState.set(Status.Error, "Не выбрана страна")
                    stopSelf()
                } else {
                    // The name must be stored before showNotification, which reads it for the
                    // title. A start that connect ignores keeps the name of the running attempt.
                    if (worker?.isAlive != true) locationName = intent?.getStringExtra(EXTRA_LOCATION_NAME) ?: ""
                    // Уведомление показываем сразу, не дожидаясь подключения.
                    showNotification(null)
                    connect(location)
                }
            }
        }
        // NOT_STICKY: не перезапускаем VPN после убийства системой.
        return START_NOT_STICKY
    }

    private fun connect(locationId: String) {
        // A repeated start while connecting or connected is dropped whole, so a different location
        // in that intent is ignored.
        if (worker?.isAlive == true) return
        stopRequested = false
        VpnState.set(Status.Connecting, "Получаем настройки…")
        worker = thread(name = "elteto-connect") {
            try {
                // This is a network fetch off the main thread. Any exception it throws goes to the
                // catch below, which tears down and reports Error.
                val outbounds = ServerConfig.api.outbounds(locationId)
                if (Updater.isDebugBuild(this)) {
                    // Лог только в отладочной сборке.
                    Log.d(TAG, "Outbounds:\n${XrayCore.masked(outbounds)}")
                }
                // When a stop arrives during the fetch, the worker returns before any tunnel is
                // built. The stop path has already run cleanup and set the status.
                if (stopRequested) return@thread

                VpnState.set(Status.Connecting, "Запускаем туннель…")
                // The /32 and /128 addresses give the interface a single host address. The routes
                // with prefix 0 send all IPv4 and IPv6 traffic into the tunnel.
                val builder = Builder()
                    .setSession("Elteto")
                    .setMtu(1500)
                    .addAddress("10.10.0.2", 32)
                    .addAddress("fd00:10:10::2", 128)
                    .addRoute("0.0.0.0", 0) // весь IPv4-трафик через туннель
                    .addRoute("::", 0)      // весь IPv6-трафик через туннель
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                try {
                    // Само приложение исключаем, чтобы его трафик не зацикливался в туннель.
                    builder.addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    // A failure here is only logged, and the tunnel is still built with the app's
                    // own traffic inside it.
                    Log.w(TAG, "Не удалось исключить приложение из туннеля", e)
                }
                // VpnService.establish returns null when VPN consent is missing or has been
                // revoked, and that case is turned into an error here.
                val pfd = builder.establish()
                    ?: throw IllegalStateException("Не удалось создать туннель")
                // A start while connected replaces the running core and tunnel.
                tun?.let {
                    if (XrayCore.isRunning()) XrayCore.stop()
                    it.close()
                }
                tun = pfd

                // The core gets the raw fd of the new tunnel, and the bypassRu setting is read
                // fresh on each connect.
                XrayCore.run(
                    XrayCore.buildTunConfig(
                        outbounds,
                        pfd.fd,
                        AppSettings.bypassRu(this)
                    )
                )

                // A stop that lands while the core is starting would have run cleanup before tun
                // was set, so cleanup runs again here to release the new tunnel and core.
                if (stopRequested) {
                    cleanup()
                } else {
                    VpnState.set(
                        Status.Connected,
                        "Защищено",
                        XrayCore.serverEndpoint(outbounds)
                    )
                    // This call uses the same NOTIFICATION_ID, so it replaces the "connecting"
                    // notification with one whose chronometer starts at this moment.
                    showNotification(System.currentTimeMillis())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка подключения", e)
                // On failure, cleanup runs before the Error status is published, which leaves no
                // tunnel or core behind the error.
                cleanup()
                VpnState.set(Status.Error, e.message ?: e.javaClass.simpleName)
                stopSelf()
            }
        }
    }

    /**
     * Тихое foreground-уведомление (IMPORTANCE_LOW, без звука). Без [connectedAtMs] —
     * «Подключаемся…», с ним — «Подключено» и хронометр с момента подключения.
     */
    private fun showNotification(connectedAtMs: Long?) {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is allowed on each call. It does not reset
            // settings the user changed.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Подключение VPN",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Показывается, пока VPN включён"
                    setShowBadge(false)
                }
            )
        }
        // The request codes 0 and 1 keep the content and disconnect PendingIntents apart.
        val tapContent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "Отключить" action sends ACTION_STOP back into onStartCommand on this service.
        val disconnect = PendingIntent.getService(
            this,
            1,
            Intent(this, EltetoVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = if (locationName.isNotEmpty()) "Elteto · $locationName" else "Elteto"
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentIntent(tapContent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // публичная видимость на экране блокировки.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, "Отключить", disconnect)
        if (connectedAtMs != null) {
            builder.setContentText("Подключено")
                .setWhen(connectedAtMs)
                // Хронометр отсчитывает время с момента подключения.
                .setShowWhen(true)
                .setUsesChronometer(true)
        } else {
            builder.setContentText("Подключаемся…").setShowWhen(false)
        }
        // A failure to go foreground is only logged, and connecting continues without the
        // notification.
        try {
            // На API 34+ тип foreground-сервиса указывается явно.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(
                NOTIFICATION_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            ) else startForeground(NOTIFICATION_ID, builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось показать уведомление", e)
        }
    }

    private fun hideNotification() {
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось убрать уведомление", e)
        }
    }

    /**
     * This is cleanup plus the Disconnected status. The error path calls cleanup directly because
     * it sets Error itself.
     */
    private fun disconnect() {
        cleanup()
        VpnState.set(Status.Disconnected)
    }

    /**
     * Each teardown step has its own try, so a failing core stop does not stop the tunnel from
     * closing, and tun is cleared even if close threw.
     */
    private fun cleanup() {
        hideNotification()
        try {
            if (XrayCore.isRunning()) XrayCore.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Остановка ядра", e)
        }
        try {
            tun?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Закрытие туннеля", e)
        }
        tun = null
    }

    /** Пользователь или система отозвали consent — VPN надо гасить безусловно. */
    override fun onRevoke() {
        // The flag is set first so that a worker still connecting stops instead of publishing
        // Connected.
        stopRequested = true
        disconnect()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopRequested = true
        // Only resources are released here and VpnState is left unchanged, so the status stays
        // whatever the last path set.
        cleanup()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Elteto"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        const val ACTION_START = "app.elteto.vpn.START"
        const val ACTION_STOP = "app.elteto.vpn.STOP"
        const val EXTRA_LOCATION = "location"
        // Название локации для заголовка уведомления.
        const val EXTRA_LOCATION_NAME = "location_name"
    }
}
