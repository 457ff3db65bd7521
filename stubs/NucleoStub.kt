// Stand-in for the NÚCLEO server, which can't be had here: an HTTP server on a loopback port with
// the four endpoints that NucleoApi and NotifyService call. It checks the PIN it was started with
// (none: login is not configured), issues a fresh token on each login, accepts only the tokens it
// issued, and answers a chat from the message and the agent. Started by the tests, or alone (README).
package nucleo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NucleoStub(private val pin: String?, private val operator: String = "Operador local") {
    private val agents = listOf(
        Triple("ladybitx", "LadyBitX", "Estratega"),
        Triple("centinela", "Centinela", "Vigilancia de la red"),
        Triple("cronista", "Cronista", "Memoria del búnker"),
    )
    private val tokens = mutableSetOf<String>()
    private lateinit var server: HttpServer

    fun start(port: Int): NucleoStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> ex.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val session = ex.requestHeaders.getFirst("X-BUHONET-Session") in tokens
        val (code, json) = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/health" -> 200 to JSONObject().put("status", "ok")
            "POST /api/personal/login" -> login(JSONObject(body).optString("pin"))
            "GET /api/agents" -> if (!session) expired() else 200 to JSONObject().put("agents", JSONArray(
                agents.map { (id, name, role) -> JSONObject().put("id", id).put("name", name).put("role", role) }))
            "POST /api/chat" -> if (!session) expired() else chat(JSONObject(body))
            else -> 404 to JSONObject().put("error", "no existe")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun login(given: String): Pair<Int, JSONObject> {
        if (pin.isNullOrBlank()) return 503 to JSONObject().put("error", "login personal no configurado")
        if (given != pin) return 401 to JSONObject().put("error", "PIN incorrecto")
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to JSONObject().put("token", token).put("operator", operator)
    }

    private fun chat(req: JSONObject): Pair<Int, JSONObject> {
        val (id, name, role) = agents.find { it.first == req.optString("agentId") }
            ?: return 404 to JSONObject().put("error", "simbionte desconocido")
        return 200 to JSONObject().put("agent", id)
            .put("reply", "$name ($role) recibió «${req.optString("message")}».")
    }

    private fun expired() = 401 to JSONObject().put("error", "sesión no válida")
}

/** args: port [pin [operator]] */
fun main(args: Array<String>) {
    val port = args.getOrElse(0) { "18080" }.toInt()
    NucleoStub(args.getOrNull(1), args.getOrElse(2) { "Operador local" }).start(port)
    println("NÚCLEO de prueba en http://127.0.0.1:$port")
}
