// Stand-in for libXray (the Xray core, a gomobile library no registry serves): parses share links
// into outbounds for real; runXray/stopXray/getXrayState/xrayVersion keep a running flag and move
// no packets.
//
// API: invoke() takes {"apiVersion": 3, "method": ..., "payload": {...}} and returns
// {"success": bool, "data": ..., "error": "..."}.

package libXray

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object LibXray {

    @Volatile
    private var running = false

    /** The config given to the last successful runXray. */
    @Volatile
    var config: String? = null
        private set

    @JvmStatic
    fun invoke(request: String): String {
        val response =
            try {
                val json = JSONObject(request)
                val payload = json.optJSONObject("payload") ?: JSONObject()
                when (val method = json.optString("method")) {
                    "convertShareLinksToXrayJson" ->
                        ok(JSONObject().put("outbounds", convert(payload.optString("text"))))
                    "runXray" -> run(payload.optString("xrayJson"))
                    "stopXray" -> {
                        running = false
                        ok(null)
                    }
                    "getXrayState" -> ok(JSONObject().put("running", running))
                    "xrayVersion" -> ok(JSONObject().put("version", "stand-in"))
                    else -> fail("unknown method: \"$method\"")
                }
            } catch (e: Exception) {
                fail("bad request (${e.javaClass.simpleName}): ${e.message}")
            }
        return response.toString()
    }

    private fun ok(data: Any?): JSONObject = JSONObject().put("success", true).put("data", data)

    private fun fail(error: String): JSONObject = JSONObject().put("success", false).put("error", error)

    @Synchronized
    private fun run(xrayJson: String): JSONObject {
        val parsed =
            try {
                JSONObject(xrayJson)
            } catch (e: Exception) {
                return fail("runXray: xrayJson is not a JSON object")
            }
        val outbounds = parsed.optJSONArray("outbounds")
        if (outbounds == null || outbounds.length() == 0) return fail("runXray: config has no outbounds")
        if (running) return fail("runXray: xray is already running")
        config = xrayJson
        running = true
        return ok(null)
    }

    private fun convert(text: String): JSONArray {
        val outbounds = JSONArray()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            parseLink(line)?.let { outbounds.put(it) }
        }
        return outbounds
    }

    private fun parseLink(line: String): JSONObject? =
        try {
            val rest = line.substringAfter("://", "")
            when (line.substringBefore("://").lowercase()) {
                "vless" -> vless(URI(line.substringBefore('#')))
                "vmess" -> vmess(rest.substringBefore('#'))
                "trojan" -> trojan(URI(line.substringBefore('#')))
                "ss" -> shadowsocks(rest.substringBefore('#'))
                else -> null
            }
        } catch (e: Exception) {
            null
        }

    private fun vless(uri: URI): JSONObject? {
        val (host, port) = endpoint(uri) ?: return null
        val id = uri.userInfo ?: return null
        val query = query(uri.rawQuery)
        val user = JSONObject().put("id", id).put("encryption", query["encryption"] ?: "none")
        query["flow"]?.let { user.put("flow", it) }
        val server = JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
        return JSONObject()
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", streamSettings(query))
    }

    private fun vmess(encoded: String): JSONObject? {
        val json = JSONObject(base64(encoded))
        val host = json.optString("add")
        val port = json.optString("port").toIntOrNull()
        val id = json.optString("id")
        if (host.isEmpty() || port == null || port !in 1..65535 || id.isEmpty()) return null
        val user =
            JSONObject()
                .put("id", id)
                .put("alterId", json.optString("aid").toIntOrNull() ?: 0)
                .put("security", "auto")
        val server = JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
        val network = json.optString("net")
        val params =
            mapOf(
                "type" to network,
                "security" to json.optString("tls"),
                "sni" to json.optString("sni"),
                "fp" to json.optString("fp"),
                "host" to json.optString("host"),
                "path" to json.optString("path"),
                "serviceName" to if (network == "grpc") json.optString("path") else ""
            ).filterValues { it.isNotEmpty() }
        return JSONObject()
            .put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", streamSettings(params))
    }

    private fun trojan(uri: URI): JSONObject? {
        val (host, port) = endpoint(uri) ?: return null
        val password = uri.userInfo ?: return null
        return JSONObject()
            .put("protocol", "trojan")
            .put("settings", JSONObject().put("address", host).put("port", port).put("password", password))
            .put("streamSettings", streamSettings(query(uri.rawQuery)))
    }

    private fun shadowsocks(body: String): JSONObject? {
        val userInfo: String
        val hostPort: String
        if ('@' in body) {
            // SIP002: ss://BASE64URL(method:password)@host:port, the user part may also be
            // percent-encoded plain text.
            val user = body.substringBeforeLast('@')
            userInfo = if (':' in decode(user)) decode(user) else base64(user)
            hostPort = body.substringAfterLast('@')
        } else {
            // Whole-base64 form: ss://BASE64(method:password@host:port)
            val decoded = base64(body.substringBefore('?').substringBefore('/'))
            userInfo = decoded.substringBeforeLast('@', "")
            hostPort = decoded.substringAfterLast('@')
        }
        val address = hostPort.substringBefore('/').substringBefore('?')
        val host = address.substringBeforeLast(':', "").removePrefix("[").removeSuffix("]")
        val port = address.substringAfterLast(':').toIntOrNull()
        val method = userInfo.substringBefore(':', "")
        val password = userInfo.substringAfter(':', "")
        if (host.isEmpty() || port == null || port !in 1..65535 || method.isEmpty() || password.isEmpty()) {
            return null
        }
        val settings =
            JSONObject().put("address", host).put("port", port).put("method", method).put("password", password)
        return JSONObject().put("protocol", "shadowsocks").put("settings", settings)
    }

    private fun streamSettings(query: Map<String, String>): JSONObject {
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" ->
                stream.put("tlsSettings", JSONObject().put("serverName", query["sni"]).put("fingerprint", query["fp"]))
            "reality" ->
                stream.put(
                    "realitySettings",
                    JSONObject()
                        .put("serverName", query["sni"])
                        .put("fingerprint", query["fp"])
                        .put("publicKey", query["pbk"])
                        .put("shortId", query["sid"])
                )
        }
        if (network == "ws" && (query["path"] != null || query["host"] != null)) {
            val ws = JSONObject().put("path", query["path"])
            query["host"]?.let { ws.put("headers", JSONObject().put("Host", it)) }
            stream.put("wsSettings", ws)
        }
        if (network == "grpc") {
            query["serviceName"]?.let { stream.put("grpcSettings", JSONObject().put("serviceName", it)) }
        }
        return stream
    }

    /** Host and port of a link's authority; null when the port is missing or not a number. */
    private fun endpoint(uri: URI): Pair<String, Int>? {
        val host = uri.host?.removePrefix("[")?.removeSuffix("]")
        if (host.isNullOrEmpty() || uri.port !in 1..65535) return null
        return host to uri.port
    }

    /** Query parameters, URL-decoded; empty values are left out. */
    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty()
            .split('&')
            .filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            .filterValues { it.isNotEmpty() }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    /** Decodes standard or URL-safe base64, with or without padding. */
    private fun base64(value: String): String {
        val normalized = value.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        return String(Base64.getDecoder().decode(normalized), Charsets.UTF_8)
    }
}
