package app.elteto.vpn

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These readers return the current state value and never write it.
 */
private fun key(keyState: MutableState<String?>): String? = keyState.value
private fun screen(screenState: MutableState<AuthScreen>): AuthScreen = screenState.value
private fun email(emailState: MutableState<String>): String = emailState.value
private fun code(codeState: MutableState<String>): String = codeState.value
private fun page(pageState: MutableState<Page>): Page = pageState.value
private fun openMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
// Stop the VPN, drop the session and the key, and go back to the main page.
private fun resetSession(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { stopVpn(context); Session.clear(context); setKey(keyState, null); setPage(pageState, Page.Main) }
/**
 * Changes only the page; the session and key are kept, unlike resetSession.
 */
private fun goToMain(pageState: MutableState<Page>) = setPage(pageState, Page.Main)
/**
 * Navigates to whatever page is passed in, with no check of the session or key.
 */
private fun OpenApp(pageState: MutableState<Page>, it: Page) = setPage(pageState, it)
// Back returns to the menu.
private fun returnToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
// Stop the VPN and log out, then clear the device session and return to the main page.
private fun logOutAccount(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { stopVpn(context); Accounts.api.logout { clearSession(context, keyState, pageState) } }
/**
 * Runs inside the logout callback, so the session and key are cleared only once that callback
 * fires; it doesn't stop the VPN, because logOutAccount already has.
 */
private fun clearSession(context: Context, keyState: MutableState<String?>, pageState: MutableState<Page>) { Session.clear(context); setKey(keyState, null); setPage(pageState, Page.Main) }
/**
 * Same effect as openMenu and returnToMenu: every one of these only sets the page to Menu.
 */
private fun closeToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun dismissToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun leaveToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
private fun exitToMenu(pageState: MutableState<Page>) = setPage(pageState, Page.Menu)
/**
 * Sets the key in memory only; unlike activateKey, nothing is written to SecureStore.
 */
private fun keyEntered(keyState: MutableState<String?>, key: String) = setKey(keyState, key)
// Switch between the email and the key auth screens.
private fun chooseEmail(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Email)
private fun chooseKey(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Key)
// A code was sent: remember where to, and move to the code screen.
private fun codeSent(emailState: MutableState<String>, screenState: MutableState<AuthScreen>, sentTo: String) { setEmail(emailState, sentTo); setScreen(screenState, AuthScreen.Code) }
// Back to the email screen; the entered email and code are kept.
private fun backToEmail(screenState: MutableState<AuthScreen>) = setScreen(screenState, AuthScreen.Email)
// Save the issued key on the device and show it on the Created screen.
private fun activateKey(context: Context, keyState: MutableState<String?>, codeState: MutableState<String>, screenState: MutableState<AuthScreen>, key: String) { SecureStore.put(context, "activation_key", key); setKey(keyState, key); setCode(codeState, key); setScreen(screenState, AuthScreen.Created) }
// Clear the code and go to the key screen.
private fun clearCodeAndShowKey(codeState: MutableState<String>, screenState: MutableState<AuthScreen>) { setCode(codeState, ""); setScreen(screenState, AuthScreen.Key) }
@Composable
fun Header() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The content description lets screen readers announce the logo.
        Image(painter = painterResource(R.drawable.ic_elteto_logo), contentDescription = "Elteto", modifier = Modifier.size(56.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text("elteto", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Medium)
            // Letter spacing of 6 sp on 12 sp text adds half the font size between letters,
            // spreading the short label under the wordmark.
            Text("VPN", color = emerald, fontSize = 12.sp, letterSpacing = 6.sp)
        }
    }
}
