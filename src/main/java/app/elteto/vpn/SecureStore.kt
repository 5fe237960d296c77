package app.elteto.vpn

import android.content.Context

// Личные данные приложения (ключ, токен устройства) в его закрытых SharedPreferences.
object SecureStore {
    private const val PREFS = "elteto_secure"

    fun get(context: Context, name: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(name, null)

    /** null удаляет значение. */
    fun put(context: Context, name: String, value: String?) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (value == null) edit.remove(name) else edit.putString(name, value)
        edit.apply()
    }
}
