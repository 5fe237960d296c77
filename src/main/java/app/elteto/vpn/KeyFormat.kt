package app.elteto.vpn

// Ключ — 25 символов, пять групп по пять через «-»: 29 знаков.
object KeyFormat {
    private const val SYMBOLS = 25
    private val VALID = Regex("[A-Z0-9]{5}(-[A-Z0-9]{5}){4}")

    fun normalize(text: String): String =
        text.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(SYMBOLS).chunked(5).joinToString("-")

    fun isValid(key: String): Boolean = VALID.matches(key)
}
