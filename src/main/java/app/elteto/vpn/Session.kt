package app.elteto.vpn

import android.content.Context

// Ключ активации и токен этого устройства.
object Session {
    // То же имя, что KEY_NAME в MainActivity.kt: EltetoApp находит ключ после перезапуска.
    private const val KEY = "activation_key"
    private const val TOKEN = "device_token"
    private const val OWNER_TICKET = "owner_ticket"

    fun save(context: Context, key: String, token: String) {
        saveKey(context, key)
        saveToken(context, token)
    }

    fun saveKey(context: Context, key: String) = SecureStore.put(context, KEY, key)

    fun saveToken(context: Context, token: String) = SecureStore.put(context, TOKEN, token)

    fun token(context: Context): String? = SecureStore.get(context, TOKEN)

    fun clear(context: Context) {
        SecureStore.put(context, KEY, null)
        SecureStore.put(context, TOKEN, null)
    }

    fun saveOwnerTicket(context: Context, ticket: String) = SecureStore.put(context, OWNER_TICKET, ticket)

    fun ownerTicket(context: Context): String? = SecureStore.get(context, OWNER_TICKET)

    fun clearOwnerTicket(context: Context) = SecureStore.put(context, OWNER_TICKET, null)
}
