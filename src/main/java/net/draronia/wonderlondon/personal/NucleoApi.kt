/*
 * Talks to the core over HTTP with JSON bodies, and every call tries the mesh base first and the
 * LAN base second. login stores the session token from a successful answer. agents and chat send
 * that token in the X-BUHONET-Session header and send nothing while it is blank. Each call returns
 * parsed data, or a success flag paired with text ready to show the user, and catches every
 * exception itself.
 */
package net.draronia.wonderlondon.personal

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente del NÚCLEO BUHONET.
 * Intenta primero el búnker por gateway.example y, si no responde, por la
 * LAN del búnker (192.168.1.92). Solo el token de sesión vive en memoria
 * del proceso.
 */
class NucleoApi {

    // Las propiedades nucleo.mesh y nucleo.lan apuntan a otro búnker (p. ej. uno local).
    private val meshBase = System.getProperty("nucleo.mesh", "https://gateway.example")
    private val lanBase  = System.getProperty("nucleo.lan", "http://192.168.1.92:3000")
    /**
     * The token is empty until login succeeds, and each later successful login replaces it.
     */
    private var token: String = ""

    fun hasToken() = token.isNotBlank()

    // ── LOGIN — valida el PIN contra el búnker, guarda el token de sesión ────
    // Devuelve Pair(ok, activationText)
    fun login(pin: String): Pair<Boolean, String> {
        // The PIN is trimmed, so spaces around it do not change the result.
        val body = JSONObject().put("pin", pin.trim())
        for (base in listOf(meshBase, lanBase)) {
            try {
                val c = URL("$base/api/personal/login").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.setRequestProperty("Content-Type", "application/json")
                c.doOutput = true
                c.connectTimeout = 6000; c.readTimeout = 10000
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                // Non-2xx bodies come from errorStream, which can be null; orEmpty turns that into
                // an empty string.
                val resp = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A 200 with a blank token, or with a body that fails to parse, is not final, and
                // the loop goes on to the LAN base.
                if (code == 200) {
                    val j = JSONObject(resp)
                    val t = j.optString("token", "")
                    if (t.isNotBlank()) {
                        token = t
                        return true to "✅ Identidad verificada · ${j.optString("operator", "operador")}"
                    }
                }
                // 401 and 503 end the call at once without trying the second base.
                if (code == 401) return false to "❌ PIN incorrecto."
                if (code == 503) return false to "⚠ Login personal no configurado en el búnker."
            } catch (_: Exception) { /* probar la siguiente base */ }
        }
        // This text is returned when neither base gives a final answer, including when both reply
        // with other status codes.
        return false to "❌ Sin conexión (gateway.example / LAN)."
    }

    // ── SIMBIONTES ────────────────────────────────────────────────────────────
    fun agents(): List<Triple<String, String, String>> {
        if (token.isBlank()) return emptyList()
        for (base in listOf(meshBase, lanBase)) {
            try {
                val c = URL("$base/api/agents").openConnection() as HttpURLConnection
                c.requestMethod = "GET"
                c.setRequestProperty("X-BUHONET-Session", token)
                c.connectTimeout = 6000; c.readTimeout = 10000
                if (c.responseCode == 200) {
                    val j = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    // A 200 without an agents array returns an empty list at once, without asking
                    // the other base.
                    val arr = j.optJSONArray("agents") ?: return emptyList()
                    return (0 until arr.length()).map { i ->
                        val a = arr.getJSONObject(i)
                        // Missing fields become empty strings through optString.
                        Triple(a.optString("id"), a.optString("name"), a.optString("role"))
                    }
                }
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    // ── CHAT — un simbionte responde ──────────────────────────────────────────
    fun chat(agentId: String, message: String): Pair<Boolean, String> {
        if (token.isBlank()) return false to "❌ Sin sesión — ingresa tu PIN primero."
        val body = JSONObject().put("message", message.trim()).put("agentId", agentId)
        for (base in listOf(meshBase, lanBase)) {
            try {
                val c = URL("$base/api/chat").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("X-BUHONET-Session", token)
                c.doOutput = true
                // A call that fails on both bases can take up to 2 × (8 s + 90 s) = 196 s, and
                // Android forbids network calls on the main thread, so this must run elsewhere.
                c.connectTimeout = 8000; c.readTimeout = 90000
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                val resp = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code == 200) {
                    val j = JSONObject(resp)
                    // For example, agent "scout" replying "hi" gives "◆ SCOUT\n\nhi"; a blank
                    // reply shows the placeholder, and a missing agent field falls back to
                    // agentId.
                    val reply = j.optString("reply", "").ifBlank { "(respuesta vacía)" }
                    return true to "◆ ${j.optString("agent", agentId).uppercase()}\n\n$reply"
                }
                // Only 401 stops early; other codes move on to the next base.
                if (code == 401) return false to "❌ Sesión expirada — reingresa tu PIN."
            } catch (_: Exception) {}
        }
        return false to "❌ Sin conexión al NÚCLEO (gateway.example / LAN)."
    }

    /** Devuelve el token de sesión actual. */
    fun currentToken() = token
}
