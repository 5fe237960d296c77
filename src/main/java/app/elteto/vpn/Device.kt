package app.elteto.vpn

/**
 * The stub fills createdAt and lastSeen in seconds, not milliseconds.
 */
data class Device(
    val ref: Long,    // номер устройства (по нему удаляем/переименовываем)
    val name: String, // имя, как его присылает устройство
    val label: String,// удобное название, заданное вручную; пустое — не задано
    val createdAt: Long,
    val lastSeen: Long,
    val current: Boolean,
) {
    // Что показывать в списке: удобное название, а если его нет — имя устройства.
    val title: String get() = label.ifBlank { name }
}
