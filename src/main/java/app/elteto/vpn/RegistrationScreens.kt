/*
 * Compose screens for sign-up: entering an email, confirming it with an emailed code, and showing
 * the resulting key. RegisterEmailScreen checks the address and calls Accounts.api.requestCode,
 * then hands the trimmed address to onCodeSent. VerifyCodeScreen sends that address and the typed
 * code to verifyCode. On success it saves the returned key with Session.saveKey, calls activate,
 * saves the token if activation succeeds, and passes the key to onVerified. KeyCreatedScreen
 * displays that key. The caller's callbacks link the screens, and each screen keeps its own
 * remembered state.
 */
package app.elteto.vpn

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Number of digits the code field keeps, and the exact length the confirm button requires.
 */
private const val CODE_LENGTH = 6
/**
 * Starting value of the resend countdown, and the value it is reset to after a successful resend.
 */
private const val RESEND_SECONDS = 60

/**
 * Shared layout for the auth screens. The background is applied before statusBarsPadding so the
 * color also fills the status bar area. verticalScroll lets tall content scroll instead of being
 * clipped.
 */
@Composable
internal fun AuthColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(night)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        content = content
    )
}

/**
 * Full-width, 56dp button in the auth colors; enabled defaults to true.
 */
@Composable
private fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = emerald,
            contentColor = night
        )
    ) {
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun TestModeHint() {
    // Draws nothing unless Accounts.api.isFake is true; both the email and code screens place this
    // hint last.
    if (!Accounts.api.isFake) return
    Spacer(Modifier.height(24.dp))
    Text(
        "Тестовый режим: письма пока не отправляются, введите код 123456. " +
            "Созданный ключ работает только внутри этого теста.",
        color = muted,
        fontSize = 12.sp
    )
}

@Composable
fun RegisterEmailScreen(onBack: () -> Unit, onCodeSent: (String) -> Unit) {
    // System back goes to the same onBack as the Назад button.
    BackHandler(onBack = onBack)
    var email by remember { mutableStateOf("") }
    // A non-null value both marks the field as an error and shows the text below it; any edit
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    AuthColumn {
        Header()
        Spacer(Modifier.height(40.dp))
        Text("Регистрация", color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Укажите почту. Мы отправим код из 6 цифр, чтобы подтвердить её " +
                "и создать ваш ключ. Новым пользователям — 3 дня бесплатного доступа.",
            color = muted,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(24.dp))
        InvitedHint()
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text("Email") },
            singleLine = true,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false, keyboardType = KeyboardType.Email
            )
        )
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            text = if (loading) "Отправляем…" else "Получить код",
            enabled = !loading,
            onClick = {
                val address = email.trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    error = "Проверьте адрес почты"
                } else {
                    // Disables the field and button until the callback clears this flag, so a
                    // second request cannot start meanwhile.
                    loading = true
                    Accounts.api.requestCode(address) { result ->
                        loading = false
                        // Failure shows the exception message, or a fallback when the message is
                        // null.
                        result.onSuccess { onCodeSent(address) }
                            .onFailure { error = it.message ?: "Не удалось отправить код" }
                    }
                }
            }
        )
        TextButton(onClick = onBack) { Text("Назад") }
        TestModeHint()
    }
}

@Composable
fun VerifyCodeScreen(
    email: String,
    onBack: () -> Unit,
    onVerified: (key: String) -> Unit
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Starts at RESEND_SECONDS, so resend is disabled when the screen opens.
    var seconds by remember { mutableStateOf(RESEND_SECONDS) }

    // Counts the resend timer down one second at a time.
    LaunchedEffect(seconds) {
        // The effect is keyed on seconds, so each decrement relaunches it and schedules the next
        // one. For example 60 becomes 59 and so on down to 0, where the effect does nothing.
        // Resetting seconds to RESEND_SECONDS starts the countdown again.
        if (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }
    AuthColumn {
        Header()
        Spacer(Modifier.height(40.dp))
        Text("Подтверждение почты", color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text("Мы отправили код на $email", color = muted, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        // Non-digits are dropped and the rest is cut to CODE_LENGTH. For example, pasting "12-34
        // 567" keeps "1234567" and then "123456".
        OutlinedTextField(
            value = code,
            onValueChange = { v -> code = v.filter { it in '0'..'9' }.take(CODE_LENGTH); error = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            textStyle = TextStyle(fontSize = 28.sp, fontFamily = FontFamily.Monospace, letterSpacing = 8.sp),
            label = { Text("Код из письма") },
            singleLine = true,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            text = if (loading) "Проверяем…" else "Подтвердить",
            // Only send a full 6-digit code.
            enabled = !loading && code.length == CODE_LENGTH,
            onClick = {
                loading = true
                Accounts.api.verifyCode(email, code) { verified ->
                    // Store the key, then activate it to obtain a session token.
                    verified.onSuccess { key ->
                        Session.saveKey(context, key)
                        // loading is cleared only here, after activate answers. The token is saved
                        // only on activation success, but onVerified(key) runs either way.
                        Accounts.api.activate(key) { account ->
                            loading = false
                            account.onSuccess { Session.saveToken(context, it) }
                            onVerified(key)
                        }
                    }.onFailure {
                        // Only a verify failure lands here and leaves the user on this screen to
                        // retry.
                        loading = false
                        error = it.message ?: "Не удалось проверить код"
                    }
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        // Resend is only clickable once the visible timer hits 0.
        val canResend = seconds == 0 && !loading
        // A resend does not set loading. Success sets the info line and restarts the countdown by
        // resetting seconds. Failure shows its message under the code field.
        TextButton(
            onClick = {
                Accounts.api.requestCode(email) { result ->
                    result.onSuccess { info = "Код отправлен повторно"; seconds = RESEND_SECONDS }
                        .onFailure { error = it.message ?: "Не удалось отправить код" }
                }
            },
            enabled = canResend
        ) {
            // Shows the remaining seconds while counting, and switches to the emerald color once
            // resend is available.
            Text(
                if (seconds > 0) "Отправить код повторно через $seconds с"
                else "Отправить код повторно",
                color = if (seconds > 0) muted else emerald
            )
        }
        // Once set, the info line stays for the rest of this screen's life.
        info?.let { Text(it, color = muted, fontSize = 13.sp) }
        TextButton(onClick = onBack) { Text("Назад") }
        TestModeHint()
    }
}

@Composable
fun KeyCreatedScreen(key: String, onContinue: () -> Unit) {
    // Shows the key through KeyCard. This screen has no Назад button or BackHandler of its own, so
    // its only action is onContinue.
    AuthColumn {
        Header()
        Spacer(Modifier.height(40.dp))
        Text("Ваш ключ", color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Сохраните его: он нужен для входа на других устройствах. " +
                "Позже его всегда можно посмотреть и скопировать в приложении.",
            color = muted,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(24.dp))
        KeyCard(key)
        Spacer(Modifier.height(24.dp))
        PrimaryButton(
            text = "Продолжить",
            onClick = onContinue
        )
    }
}
