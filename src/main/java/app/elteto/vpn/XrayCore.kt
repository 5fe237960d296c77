/*
 * XrayCore drives libXray by sending each request as a JSON string through call. call turns any
 * unsuccessful reply into an exception, so callers get either data or a thrown error. A typical
 * sequence starts with outboundsFromLinks, which converts share links into outbounds. tagged then
 * labels them with the primary- or fallback- prefix. buildTunConfig builds the config string,
 * which is passed to run, and isRunning and stop manage the running core. tagged and
 * buildTunConfig modify the caller's outbound array in place, while masked works on a copy.
 */
package app.elteto.vpn

import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Обёртка над libXray через универсальный API версии 3
 * (LibXray.invoke принимает JSON {"method": ...} и возвращает
 * {"success": bool, "data": ..., "error": ...}).
 */
object XrayCore {

    private const val API_VERSION = 3
    /**
     * The request looks like {"apiVersion":3,"method":...} plus "payload" when one is given. The
     * whole response is returned, and callers read its "data" field themselves.
     */
    private fun call(method: String, payload: JSONObject? = null): JSONObject {
        val request = JSONObject()
            .put("apiVersion", API_VERSION)
            .put("method", method)
        if (payload != null) request.put("payload", payload)
        // The JSONObject constructor throws JSONException when the returned text is not a JSON
        // object.
        val response = JSONObject(LibXray.invoke(request.toString()))
        // A missing success flag counts as failure. error() throws IllegalStateException with
        // libXray's message, or with the default text if there is none.
        if (!response.optBoolean("success", false)) {
            error(response.optString("error", "libXray: неизвестная ошибка"))
        }
        return response
    }

    /** Версия ядра libXray. */
    fun version(): String =
        call("xrayVersion").optJSONObject("data")?.optString("version").orEmpty()

    /**
     * A response without a "data" object reads as not running.
     */
    fun isRunning(): Boolean =
        call("getXrayState").optJSONObject("data")?.optBoolean("running") ?: false

    /**
     * Запускает xray с конфигурацией, переданной JSON-строкой.
     */
    fun run(xrayJson: String) {
        // The config goes in as a string field, not as a nested JSON object.
        call("runXray", JSONObject().put("xrayJson", xrayJson))
    }

    fun stop() {
        call("stopXray")
    }

    /**
     * Превращает share-ссылки (vless://, vmess://, trojan://, ss://) в
     * список outbound-ов xray без запуска ядра.
     */
    fun outboundsFromLinks(links: String): JSONArray {
        // "data" can be an array, an object holding "outbounds", or a string containing such an
        // object. A string that fails to parse becomes null.
        val data = call("convertShareLinksToXrayJson", JSONObject().put("text", links)).opt("data")
        val outbounds =
            when (data) {
                is JSONArray -> data
                is JSONObject -> data.optJSONArray("outbounds")
                is String ->
                    runCatching { JSONObject(data).optJSONArray("outbounds") }.getOrNull()
                else -> null
            }
        // Both null and empty results fail here. The message includes a summary from describe, so
        // {"foo":1} shows as "объект с ключами: foo".
        if (outbounds == null || outbounds.length() == 0) {
            error("В подписке не найдено подходящих серверов (${describe(data)})")
        }
        return outbounds
    }

    /** Краткое описание поля data ответа libXray для сообщения об ошибке. */
    private fun describe(data: Any?): String =
        when (data) {
            null -> "пусто"
            is JSONObject -> "объект с ключами: " + data.keys().asSequence().joinToString()
            is JSONArray -> "массив из " + data.length()
            is String -> "строка длиной " + data.length
            else -> data.javaClass.simpleName
        }

    /** Префиксы тегов: primary-серверы выбирает балансировщик, fallback-сервер — запасной. */
    const val PRIMARY = "primary-"
    const val FALLBACK = "fallback-"

    /** Уникальные теги outbound-ов "<prefix><индекс>", служебные outbound-ы пропускаются. */
    fun tagged(outbounds: JSONArray, prefix: String): JSONArray {
        // index counts only the outbounds that get a tag, so skipped entries leave no gaps. For
        // example, [vless, freedom, vmess] with "primary-" gives primary-0, no tag, and primary-1.
        var index = 0
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (outbound.optString("protocol") in SERVICE_PROTOCOLS) continue
            outbound.put("tag", prefix + index)
            index += 1
        }
        return outbounds
    }

    private const val DIRECT = "direct"
    private val RU_ZONES = listOf("ru", "su", "xn--p1ai") // .рф в punycode

    /**
     * Полный конфиг xray для TUN-режима: дескриптор TUN передаётся через env
     * xray.tun.fd.
     */
    fun buildTunConfig(outbounds: JSONArray, tunFd: Int, bypassRu: Boolean = false): String {
        // Port 0 is set on the TUN inbound, which receives its device through the xray.tun.fd env
        // value rather than a port.
        val tunInbound =
            JSONObject()
                .put("tag", "tun-in")
                .put("port", 0)
                .put("protocol", "tun")
                .put("settings", JSONObject().put("name", "elteto0").put("MTU", 1500))

        // The caller's outbounds array is stored by reference, so the direct outbound appended
        // below also ends up in this config.
        val config =
            JSONObject()
                .put("log", JSONObject().put("loglevel", "warning"))
                .put("env", JSONObject().put("xray.tun.fd", tunFd.toString()))
                .put("inbounds", JSONArray().put(tunInbound))
                .put("outbounds", outbounds)

        // теги всех outbound-ов до добавления прямого
        val primaryTags = (0 until outbounds.length()).mapNotNull { index ->
            outbounds.optJSONObject(index)?.optString("tag")
        }
        val routingRules = JSONArray()
        if (bypassRu) {
            // sniffing с routeOnly определяет домен для правил маршрутизации,
            // не меняя адрес назначения соединения.
            tunInbound.put(
                "sniffing",
                JSONObject()
                    .put("enabled", true)
                    .put("routeOnly", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
            )
            // This appends to the caller's array. A second call with the same array would add
            // another direct outbound.
            outbounds.put(
                JSONObject()
                    .put("tag", DIRECT)
                    .put("protocol", "freedom")
            )
            // This rule is added before the balancer rule, so domains in the ru, su and рф zones
            // match it first and bypass the proxy.
            routingRules.put(
                JSONObject()
                    .put("type", "field")
                    .put("outboundTag", DIRECT)
                    .put("domain", JSONArray(RU_ZONES.map { "domain:$it" }))
            )
        }
        val routing = JSONObject()
        // есть fallback- и primary-серверы → балансировщик leastPing с наблюдателем
        if (primaryTags.any { it.startsWith(FALLBACK) } && primaryTags.any { it.startsWith(PRIMARY) }) {
            // The observatory probes every outbound whose tag starts with primary-, every 30
            // seconds and concurrently, to feed the leastPing strategy.
            config.put(
                "observatory",
                JSONObject()
                    .put("subjectSelector", JSONArray().put(PRIMARY))
                    .put("probeURL", "https://www.gstatic.com/generate_204")
                    .put("probeInterval", "30s")
                    .put("enableConcurrency", true)
            )
            routing.put(
                "balancers",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("tag", "auto")
                            .put("selector", JSONArray().put(PRIMARY))
                            .put("fallbackTag", primaryTags.first { it.startsWith(FALLBACK) })
                            .put("strategy", JSONObject().put("type", "leastPing"))
                    )
            )
            routingRules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("balancerTag", "auto"))
        }
        // A routing section is written only when at least one rule exists. The balancer branch
        // always adds its rule, so balancers never appear without rules.
        if (routingRules.length() > 0) {
            config.put("routing", routing.put("rules", routingRules))
        }
        return config.toString()
    }

    /** Адрес и порт первого outbound-а с настройками сервера (из vnext или самих settings). */
    fun serverEndpoint(outbounds: JSONArray): Pair<String, Int>? {
        // The first outbound that has settings with a non-empty address and a positive port wins.
        // For example, settings {"address":"a","port":443} yields ("a", 443).
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val settings = outbound.optJSONObject("settings") ?: continue
            // The first vnext entry is used when present, otherwise the address and port are read
            // from settings itself.
            val target = settings.optJSONArray("vnext")?.optJSONObject(0) ?: settings
            val address = target.optString("address")
            val port = target.optInt("port")
            if (address.isNotEmpty() && port > 0) return address to port
        }
        return null
    }

    private val SERVICE_PROTOCOLS = setOf("freedom", "blackhole", "dns")

    /** Ключи с секретами, значения которых маскируются в masked(). */
    private val SECRET_FIELDS = setOf("id", "password", "publicKey", "privateKey", "shortId", "mldsa65Verify")

    /**
     * mask builds a new tree and leaves the original untouched. Secret string values keep only
     * their last four characters, so "abcdef12" becomes "***ef12". Non-string values under secret
     * keys are recursed into like any other value.
     */
    private fun mask(value: Any?): Any? =
        when {
            value is JSONObject -> JSONObject().also { masked ->
                value.keys().forEach { key ->
                    val field = value.opt(key)
                    masked.put(key, if (key in SECRET_FIELDS && field is String) "***" + field.takeLast(4) else mask(field))
                }
            }
            value is JSONArray -> JSONArray().also { masked ->
                for (i in 0 until value.length()) masked.put(mask(value.opt(i)))
            }
            else -> value
        }

    /** Outbound-ы с замаскированными секретами в виде отформатированного JSON. */
    fun masked(outbounds: JSONArray): String = mask(outbounds).let { (it as JSONArray).toString(2) }

}
