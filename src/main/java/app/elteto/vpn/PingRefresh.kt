package app.elteto.vpn

import androidx.compose.runtime.MutableState

/**
 * Probe the latency of every location that has an endpoint and store it in the [PingCache].
 */
internal fun refreshPings(locations: MutableState<List<Location>>) {
    // Locations with a null endpoint are never measured or cached.
    val endpoints = locations.value.mapNotNull { it.endpoint }
    PingCache.refresh(endpoints)
}
