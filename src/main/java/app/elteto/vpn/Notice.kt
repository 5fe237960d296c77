package app.elteto.vpn

/**
 * An announcement with an [id], a [title] and a [body].
 */
data class Notice(
    val id: Long,
    val title: String,
    val body: String,
)
