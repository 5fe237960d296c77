package app.elteto.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Палитра Elteto.
val Emerald = Color(0xFF2ED39A)
val Muted = Color(0xFF9AA4BF)
val Night = Color(0xFF0D1224)
val Indigo = Color(0xFF232B52)

@Composable
fun EltetoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Emerald,
            onPrimary = Night,
            background = Night,
            onBackground = Color.White,
            surface = Indigo,
            onSurface = Color.White,
            onSurfaceVariant = Muted,
        ),
        content = content,
    )
}
