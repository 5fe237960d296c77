/*
 * ActivationScreen collects an activation key, sends it to Accounts.api.activate, and on success
 * stores the key and token with Session.save before calling onActivated. Typed and pasted text
 * both go through KeyFormat.normalize, and the Activate button checks KeyFormat.isValid before any
 * request is made. Three remembered states work together: keyText holds the field, error replaces
 * the character counter with a message, and busy locks the field and button while a request is
 * pending.
 */
package app.elteto.vpn

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActivationScreen(onActivated: (String) -> Unit, onNoKey: () -> Unit) {
    val context = LocalContext.current
    // A TextFieldValue is held instead of a plain String so each rewrite can also set where the
    // cursor sits.
    var keyText by remember { mutableStateOf(TextFieldValue("")) }
    // A null error means the supporting text shows the length counter; any non-null value is shown
    // instead and marks the field as in error.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(night)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header()
        Spacer(Modifier.height(40.dp))

        Text(
            "Введите ключ активации",
            color = Color.White,
            fontSize = 20.sp,
        )
        Spacer(Modifier.height(24.dp))

        // Each edit is replaced by its normalized form with the cursor at the end. Normalizing can
        // change the length, so the incoming selection could point past the new text. Any edit
        // also clears a shown error, and the field is disabled while busy.
        OutlinedTextField(
            value = keyText,
            onValueChange = { v ->
                val canonical = KeyFormat.normalize(v.text)
                keyText = TextFieldValue(
                    canonical,
                    selection = TextRange(canonical.length),
                )
                error = null
            },
            enabled = !busy,
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
            ),
            label = { Text("VL-XXXX-XXXX-XXXX-XXXX-XXXX") },
            supportingText = {
                Text(error ?: "${keyText.text.length} / 29")
            },
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
            ),
        )
        // Paste reads only the first item of the primary clip. If there is no clip, item or text,
        // an empty string is normalized instead. The result replaces the whole field rather than
        // inserting at the cursor, and any error is cleared.
        TextButton(
            onClick = {
                val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = clip.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                val canonical = KeyFormat.normalize(text)
                keyText = TextFieldValue(
                    canonical,
                    selection = TextRange(canonical.length),
                )
                error = null
            },
        ) { Text("Вставить из буфера") }
        Spacer(Modifier.height(8.dp))

        // Validation runs before the request. An invalid key sets the error and returns without
        // setting busy, so the field and button stay enabled.
        Button(
            onClick = {
                val canonical = keyText.text
                if (!KeyFormat.isValid(canonical)) {
                    error = "Неверный формат ключа"
                    return@Button
                }
                busy = true
                Accounts.api.activate(canonical) { res ->
                    busy = false
                    // The key and token are saved before onActivated runs, so the next screen can
                    // read the stored session. On failure, the exception message is shown, or a
                    // fixed fallback text if it has none.
                    res.onSuccess { token ->
                        Session.save(context, canonical, token)
                        onActivated(canonical)
                    }.onFailure { e ->
                        error = e.message ?: "Не удалось активировать ключ"
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = emerald,
                contentColor = night,
            ),
        ) {
            // The button label follows busy, so it reads as in progress for the whole request.
            Text(
                if (busy) "Проверяем…" else "Активировать",
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(16.dp))
        // onNoKey is passed straight through and stays enabled even while a request is in
        // progress.
        TextButton(onClick = onNoKey) {
            Text("У меня ещё нет ключа — где его взять?", fontSize = 14.sp)
        }
    }
}
