package app.elteto.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Палитра Elteto.
val emerald = Color(0xFF2ED39A)
val muted = Color(0xFF9AA4BF)
val night = Color(0xFF0D1224)
val indigo = Color(0xFF232B52)
val red = Color(0xFFFF8A80)

@Composable
fun EltetoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = emerald,
            onPrimary = night,
            background = night,
            onBackground = Color.White,
            surface = indigo,
            onSurface = Color.White,
            onSurfaceVariant = muted,
        ),
        content = content,
    )
}
