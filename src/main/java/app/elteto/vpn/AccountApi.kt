package app.elteto.vpn

import android.content.Context

// Аккаунт: регистрация по почте, привязка устройства по ключу и список устройств.
interface AccountApi {
    val isFake: Boolean
    fun requestCode(email: String, onResult: (Result<Unit>) -> Unit)
    fun verifyCode(email: String, code: String, onResult: (Result<String>) -> Unit)
    fun activate(key: String, onResult: (Result<String>) -> Unit)
    fun logout(onDone: () -> Unit)
    fun devices(onResult: (Result<DeviceList>) -> Unit)
    fun removeDevice(ref: Long, onResult: (Result<Unit>) -> Unit)
    fun renameDevice(ref: Long, label: String, onResult: (Result<Unit>) -> Unit)
}

object Accounts {
    lateinit var api: AccountApi

    /** Настоящий API, если в настройках задан сервер, иначе тестовый режим [FakeAccountApi]. */
    fun init(context: Context) {
        Api.baseUrl = context.getString(R.string.api_base_url).trim()
        api = if (Api.baseUrl.isNotEmpty()) RemoteAccountApi(context) else FakeAccountApi
    }
}
