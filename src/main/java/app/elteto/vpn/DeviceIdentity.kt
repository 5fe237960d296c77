package app.elteto.vpn

import android.content.Context
import android.os.Build
import java.util.UUID

object DeviceIdentity {

    // Уникальный идентификатор устройства: создаётся один раз и сохраняется
    // в SecureStore.
    fun id(context: Context): String {
        // Reusing the stored id keeps it stable across launches.
        SecureStore.get(context, "device_id")?.let { return it }
        // Removing the dashes leaves 32 hex characters.
        val created = UUID.randomUUID().toString().replace("-", "")
        SecureStore.put(context, "device_id", created)
        return created
    }

    // Человеку понятное имя устройства: производитель и модель.
    fun name(): String = listOf<String?>(Build.MANUFACTURER, Build.MODEL)
        .filter { !it.isNullOrBlank() }
        .joinToString(" ")
        .take(60)
}
