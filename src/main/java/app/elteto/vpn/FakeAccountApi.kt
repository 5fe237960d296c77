/*
 * Stands in for the account API on the device itself, with no network and no stored state. Each
 * call answers through a main-looper Handler after a fixed delay: 700 ms for code requests and
 * checks, and 400 ms for the rest. The exception is logout, which calls back at once on the
 * caller's thread. Only verifyCode can fail, and it does so when the code is not TEST_CODE.
 * Removals and renames report success but change nothing, so devices() keeps returning the same
 * single current device.
 */
package app.elteto.vpn

import android.os.Handler
import android.os.Looper
import java.security.SecureRandom

// Локальная заглушка API аккаунта: всё происходит прямо на телефоне.
//
// Тестовый код: любая почта -> 123456.
object FakeAccountApi : AccountApi {

    // Алфавит ключей без похожих символов (I, O, 0, 1).
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    const val TEST_CODE = "123456"

    /**
     * Lets callers tell this stub apart from a real account API.
     */
    override val isFake: Boolean = true

    // Имитируем небольшую задержку сети, чтобы увидеть реальные загрузки.
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    override fun requestCode(email: String, onResult: (Result<Unit>) -> Unit) {
        // The email is ignored, and the request always succeeds.
        main.postDelayed({ onResult(Result.success(Unit)) }, 700)
    }

    override fun verifyCode(email: String, code: String, onResult: (Result<String>) -> Unit) {
        main.postDelayed({
            // The code must match exactly with no trimming, so " 123456" is rejected for any
            // email.
            if (code == TEST_CODE) {
                // A new random key is made on every successful check, so two logins never return
                // the same key.
                onResult(Result.success(generateKey()))
            } else {
                onResult(Result.failure(IllegalArgumentException("Неверный код")))
            }
        }, 700)
    }

    override fun activate(key: String, onResult: (Result<String>) -> Unit) {
        // Any key is accepted, and the token is the same constant every time.
        main.postDelayed({ onResult(Result.success("fake-token")) }, 400)
    }

    override fun logout(onDone: () -> Unit) {
        // There is no delay, and onDone runs synchronously.
        onDone()
    }

    // Заглушка держит одно текущее устройство — только чтобы интерфейс списка
    // можно было увидеть и проверить.
    override fun devices(onResult: (Result<DeviceList>) -> Unit) {
        // This is in seconds and is taken when the call is made, 400 ms before the result is
        // delivered.
        val now = System.currentTimeMillis() / 1000
        main.postDelayed({
            onResult(
                Result.success(
                    DeviceList(
                        limit = 3,
                        canManage = true,
                        devices = listOf(
                            Device(
                                ref = 1,
                                name = DeviceIdentity.name(),
                                label = "",
                                createdAt = now,
                                lastSeen = now,
                                current = true,
                            ),
                        ),
                    ),
                ),
            )
        }, 400)
    }

    override fun removeDevice(ref: Long, onResult: (Result<Unit>) -> Unit) {
        // The ref is ignored, and the next devices() call still lists the device.
        main.postDelayed({ onResult(Result.success(Unit)) }, 400)
    }

    override fun renameDevice(ref: Long, label: String, onResult: (Result<Unit>) -> Unit) {
        main.postDelayed({ onResult(Result.success(Unit)) }, 400)
    }

    private fun generateKey(): String {
        val b = StringBuilder()
        // Each of the 25 characters is drawn from the 32-symbol alphabet, giving 32^25 possible
        // raw keys before KeyFormat.normalize runs.
        repeat(25) { b.append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        return KeyFormat.normalize(b.toString())
    }
}
