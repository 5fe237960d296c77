package app.elteto.vpn

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Round-trip time to each location, keyed by its endpoint. A [Result] with a
 * null value means the measurement returned no time.
 */
object PingCache {
    data class Result(val ms: Long?)

    private val results = mutableStateMapOf<Pair<String, Int>, Result>()
    private val measuredAt = ConcurrentHashMap<Pair<String, Int>, Long>()
    private val inFlight = ConcurrentHashMap.newKeySet<Pair<String, Int>>()
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    fun get(endpoint: Pair<String, Int>): Result? = results[endpoint]

    /**
     * Measure [endpoints] in the background. Endpoints measured within
     * [maxAgeMs], or already being measured, are skipped.
     */
    fun refresh(endpoints: Collection<Pair<String, Int>>, maxAgeMs: Long = 60_000) {
        val now = SystemClock.elapsedRealtime()
        for (ep in endpoints) {
            // Default 60_000: measured 30 s ago is skipped, 61 s ago runs again.
            if (measuredAt[ep]?.let { now - it < maxAgeMs } == true) continue
            if (!inFlight.add(ep)) continue
            pool.execute {
                val rtt = measure(ep.first, ep.second)
                // Stamped with the time of the request before leaving inFlight, so a refresh in
                // between sees a fresh time and does not start a second measurement, and one
                // maxAgeMs after the request measures again.
                measuredAt[ep] = now
                inFlight.remove(ep)
                // The snapshot-state map is written only from the main thread.
                main.post { results[ep] = Result(rtt) }
            }
        }
    }
}
