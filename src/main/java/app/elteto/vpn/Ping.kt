/*
 * Measures latency by timing a TCP connect, sorts the milliseconds into a Signal level and shows
 * it as an icon plus text. PingIndicator asks PingCache to refresh its server every 30 seconds
 * while it is composed. PingBadge only renders what PingCache.get returns for that endpoint.
 */
package app.elteto.vpn

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import java.net.InetSocketAddress
import java.net.Socket

private val yellow = Color(0xFFFFC94D)

/** Класс отклика: значок уровня сигнала и его цвет. */
enum class Signal(val icon: Int, val color: Color) {
    Good(R.drawable.ic_signal_3, emerald),
    Fair(R.drawable.ic_signal_2, yellow),
    Poor(R.drawable.ic_signal_1, red),
    None(R.drawable.ic_signal_0, red);

    companion object {
        /** null — сервер не ответил. */
        fun of(ms: Long?): Signal = when {
            ms == null -> None
            ms < 150 -> Good
            ms < 400 -> Fair
            else -> Poor
        }
    }
}

/**
 * Returns the TCP connect time in whole milliseconds; division truncates, so 1.9 ms reports as 1.
 * Any exception, including a timeout after 2000 ms or an unresolvable host, gives null.
 */
fun measure(host: String, port: Int): Long? = try {
    Socket().use { s ->
        val t = System.nanoTime()
        s.connect(InetSocketAddress(host, port), 2000)
        (System.nanoTime() - t) / 1_000_000
    }
} catch (_: Exception) {
    null
}

/** Чистый показ закэшированного пинга. */
@Composable
fun PingBadge(endpoint: Pair<String, Int>, modifier: Modifier = Modifier) {
    val r = PingCache.get(endpoint)
    val sig = Signal.of(r?.ms)
    // With no cache entry yet it shows an ellipsis, an entry without ms means no answer, and
    // otherwise it shows the value in ms.
    val text = when {
        r == null -> "…"
        r.ms == null -> "нет ответа"
        else -> "${r.ms} мс"
    }
    Row(
        modifier = modifier.semantics { contentDescription = "Задержка: $text" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an entry, the full-bars icon is drawn dimmed, so a pending check looks different
        // from None.
        Icon(
            painterResource(if (r != null) sig.icon else R.drawable.ic_signal_3), null,
            modifier = Modifier.size(20.dp),
            tint = if (r != null) sig.color else muted.copy(alpha = 0.4f)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color = if (r != null) sig.color else muted,
            fontSize = 15.sp
        )
    }
}

/** Периодические замеры пинга сервера. */
@Composable
fun PingIndicator(server: Pair<String, Int>, modifier: Modifier = Modifier) {
    // Keyed on server, so a new endpoint cancels this loop and starts another; leaving composition
    // cancels it at delay.
    LaunchedEffect(server) {
        while (true) {
            PingCache.refresh(listOf(server), 30_000)
            delay(30_000)
        }
    }
    PingBadge(server, modifier)
}
