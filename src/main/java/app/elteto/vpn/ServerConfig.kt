package app.elteto.vpn

import android.content.Context
import org.json.JSONArray

// Источник стран и настроек серверов.
interface ConfigApi {
    fun locations(): List<Location>
    fun outbounds(locationId: String): JSONArray
}

object ServerConfig {
    val api: ConfigApi = DevConfigApi

    /** Адрес подписки (share-ссылки серверов) из настроек. */
    @Volatile
    var subscriptionUrl: String = ""

    fun init(context: Context) {
        subscriptionUrl = context.getString(R.string.subscription_url)
    }
}
