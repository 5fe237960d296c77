/*
 * Turns the server subscription at ServerConfig.subscriptionUrl into a list of named locations and
 * gives Xray outbounds for a chosen one. Each subscription line containing "://" becomes one
 * location, named by its country or fragment, and duplicate names are kept only once. Both paths
 * go through the synchronized load and share one cache. locations() always refetches and replaces
 * the cache, while outbounds() reuses it. Ids are list positions, so an id means the link from the
 * most recent successful load.
 */
package app.elteto.vpn

import android.net.Uri
import java.util.Locale
import org.json.JSONArray

object DevConfigApi : ConfigApi {
    private var cache: List<Pair<Location, String>>? = null

    @Synchronized
    private fun load(force: Boolean): List<Pair<Location, String>> {
        // Only locations() passes force=true, so outbounds() fetches only when nothing has been
        // loaded yet.
        if (!force) cache?.let { return it }
        val url = ServerConfig.subscriptionUrl.trim()
        if (url.isEmpty()) {
            throw IllegalStateException("Сервер ещё не подключён")
        }

        val body = Subscription.fetch(url)
        val byName = linkedMapOf<String, Pair<String, String>>()
        // Blank lines and lines without a scheme separator are dropped before numbering.
        val links = body.lines().map { it.trim() }.filter { "://" in it }
        links.forEachIndexed { i, link ->
            val name = countryName(link) ?: "Сервер ${i + 1}"
            // Names are compared in lowercase, so "Germany" and "germany" collapse and the first
            // link keeps its spelling.
            byName.putIfAbsent(name.lowercase(Locale.ROOT), name to link)
        }
        // A failed or empty load leaves the previous cache untouched.
        if (byName.isEmpty()) throw IllegalStateException("Нет доступных серверов")

        val list = byName.values.mapIndexed { i, (name, link) ->
            Location(id = i.toString(), name = name) to link
        }
        cache = list
        return list
    }

    // Название страны: из параметра country=, а если его нет —
    // из имени после #.
    private fun countryName(link: String): String? {
        // If parsing throws, the name falls back to the fragment.
        val fromCountry = runCatching {
            Uri.parse(link).getQueryParameter("country")
        }.getOrNull()?.trim()
        if (!fromCountry.isNullOrEmpty()) return fromCountry

        val fromFragment = Uri.decode(link.substringAfter('#', "")).trim()
        return fromFragment.ifEmpty { null }
    }

    // Убираем служебный параметр country= из ссылки; часть после # остаётся.
    private fun stripCountry(link: String): String {
        val frag = link.indexOf('#')
        val body = if (frag >= 0) link.substring(0, frag) else link
        val tail = if (frag >= 0) link.substring(frag) else ""
        val q = body.indexOf('?')
        if (q < 0) return link
        val kept = body.substring(q + 1).split('&')
            .filter { it.isNotEmpty() && !it.startsWith("country=", ignoreCase = true) }
        return body.substring(0, q) + (if (kept.isNotEmpty()) "?" + kept.joinToString("&") else "") + tail
    }

    override fun locations(): List<Location> =
        load(true).map { it.first }

    override fun outbounds(locationId: String): JSONArray {
        val link = load(false).firstOrNull { it.first.id == locationId }?.second
            ?: throw IllegalStateException("Эта страна сейчас недоступна")
        return XrayCore.outboundsFromLinks(stripCountry(link))
    }
}
