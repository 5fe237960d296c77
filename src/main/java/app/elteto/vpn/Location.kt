package app.elteto.vpn

/**
 * A country/region the app can connect through.
 *
 * [endpoint] is the host and port it is reached at; null when there is none.
 */
data class Location(
    val id: String,
    val name: String,
    val endpoint: Pair<String, Int>? = null,
)
