package app.elteto.vpn

// Устройства аккаунта вместе с лимитом и сроком действия.
data class DeviceList(
    val limit: Int,
    val canManage: Boolean,
    val devices: List<Device>,
    val expiresAt: Long? = null,
)
