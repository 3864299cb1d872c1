// Server stand-in for the app's back end (a test/dev replacement, not the real service).
/*
 * HOW TO ADD ENDPOINTS (per-area developers)
 *
 * Each area has its own file with one function, called from StubServer's init block:
 * Banking.kt registerBanking(), Customer.kt registerCustomer(), Vendor.kt registerVendor(),
 * Employee.kt registerEmployee(), Company.kt registerCompany(), Settings.kt registerSettings().
 * Fill in your file only; Session.kt holds auth/login, auth/logout, me, session/entity, nav, dashboard.
 *
 *   fun StubServer.registerBanking() {
 *       route("GET", "accounts") { req -> jsonArray(store.list(req.entityId, "accounts")) }
 *       route("PATCH", "accounts/{id}") { req ->
 *           req.requireAccess("banking", edit = true)
 *           store.update(req.entityId, "accounts", req.intParam("id"), req.body)
 *               ?: throw ApiError(404, "not_found", "Account not found")
 *           null                                   // null (or Unit) → 204
 *       }
 *   }
 *
 * Paths are relative to the base URL, without leading or trailing "/"; "{name}" matches one
 * segment (req.params["name"], or req.intParam("name") for an int). Every route needs
 * "Authorization: Bearer <token>" unless registered with auth = false.
 *
 * req: method, path, params (path), query (decoded ?a=b), body (JSONObject, empty if none),
 *      user (the signed-in user's record, with "password"; use userJson(user) for output),
 *      userId, token, deviceId (the token's "devices" row), entityId (active entity, 0 if none),
 *      sections (the user's access map in that entity), requireAccess(section, edit).
 * Return: JSONObject/JSONArray → 200 JSON; String → 200 text/html; null/Unit/anything else → 204.
 * Errors: throw ApiError(status, code, message) → status + {"error":{"code":…,"message":…}}.
 *      A JSONException (e.g. body.getString of a missing key) → 400 "bad_request"; others → 500.
 *
 * Store (see Store.kt), records keyed by the snake_case property names of the app's data classes:
 *   store.list(entityId, "accounts")             copies of all records
 *   store.find(entityId, "accounts", id)         copy or null
 *   store.insert(entityId, "accounts", record)   assigns the next int id, returns the stored copy
 *   store.update(entityId, "accounts", id, changes)   merges keys, returns the copy or null
 *   store.delete(entityId, "accounts", id)       true if removed
 * Global collections use entityId GLOBAL (0): "users", "entities", "devices" (one row per login:
 * id, user_id, token, label, client_type, created_at, last_used_at, active_entity_id; never send
 * "token" out). Per entity, "members" rows are {id, user_id, role, is_entity_admin, sections,
 * self_contact_id}. Seed data: src/main/resources/seed.json (dates may use {{month}}, {{today}}).
 * Helpers: json("a" to 1, "b" to null), jsonArray(list), JSONArray.objects(), JSONObject.str(key),
 * and in Session.kt userJson, entityJson, entitiesJson, membership, sectionsOf, canView.
 * Use only org.json API that Android's org.json also has (no toMap, similar, keySet, isEmpty,
 * put of a Map/Collection/float): under Robolectric the org.json classes come from android-all.
 *
 * Start by hand: mvn -q -f stubs/server/pom.xml compile exec:java [-Dstub.port=8787]
 * In tests: val server = StubServer().start(); … server.url …; server.stop()  (fresh seed each time)
 */
package copper.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

class Req(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JSONObject,
    val user: JSONObject,
    val token: String,
    val deviceId: Int,
    val entityId: Int,
    val sections: JSONObject,
) {
    val userId: Int get() = user.optInt("id")

    fun intParam(name: String = "id"): Int =
        params[name]?.toIntOrNull() ?: throw ApiError(400, "bad_request", "Invalid $name")

    /** 403 unless the user may view (or, with [edit], edit) [section] in the active entity. */
    fun requireAccess(section: String, edit: Boolean = false) {
        val level = sections.str(section) ?: "none"
        if (level == "none" || (edit && level != "edit")) throw ApiError(403, "forbidden", "No access to $section")
    }
}

class StubServer(port: Int = 0) {
    val store: Store = Store.fromSeed()
    private val routes = mutableListOf<Route>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        registerSession()
        registerBanking()
        registerBankSync()
        registerCustomer()
        registerVendor()
        registerEmployee()
        registerCompany()
        registerSettings()
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StubServer {
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Req) -> Any?) {
        routes.add(Route(method.uppercase(), pattern.trim('/').split('/'), auth, handler))
    }

    private class Route(val method: String, val segs: List<String>, val auth: Boolean, val handler: (Req) -> Any?) {
        fun match(path: List<String>): Map<String, String>? {
            if (path.size != segs.size) return null
            val params = HashMap<String, String>()
            for ((p, s) in path.zip(segs)) {
                if (s.startsWith("{") && s.endsWith("}")) params[s.substring(1, s.length - 1)] = p
                else if (p != s) return null
            }
            return params
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            when (val result = synchronized(store.lock) { dispatch(ex) }) {
                is JSONObject, is JSONArray -> send(ex, 200, "application/json; charset=utf-8", result.toString())
                is String -> send(ex, 200, "text/html; charset=utf-8", result)
                else -> send(ex, 204, null, null)
            }
        } catch (e: ApiError) {
            sendError(ex, e.status, e.code, e.message ?: "")
        } catch (e: JSONException) {
            sendError(ex, 400, "bad_request", e.message ?: "Invalid JSON")
        } catch (e: Exception) {
            e.printStackTrace()
            sendError(ex, 500, "server_error", e.toString())
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Any? {
        val method = ex.requestMethod.uppercase()
        val segs = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val path = segs.joinToString("/")
        var params: Map<String, String> = emptyMap()
        val route = routes.firstOrNull { r -> r.method == method && r.match(segs)?.also { params = it } != null }
            ?: throw ApiError(404, "not_found", "No route for $method $path")

        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiError(400, "bad_request", "Body must be a JSON object")
        }

        val token = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim() ?: ""
        val device = if (token.isEmpty()) null else store.list(GLOBAL, "devices").firstOrNull { it.str("token") == token }
        val user = device?.let { store.find(GLOBAL, "users", it.optInt("user_id")) }
        if (route.auth && (device == null || user == null)) throw ApiError(401, "unauthorized", "Not signed in")

        var entityId = 0
        if (device != null && user != null) {
            val today = java.time.LocalDate.now().toString()
            if (device.str("last_used_at") != today) store.update(GLOBAL, "devices", device.getInt("id"), json("last_used_at" to today))
            val mine = entityIdsOf(user.getInt("id"))
            val active = device.optInt("active_entity_id")
            entityId = if (active in mine) active else mine.firstOrNull() ?: 0
        }
        val req = Req(
            method = method, path = path, params = params, query = query, body = body,
            user = user ?: JSONObject(), token = if (device != null) token else "",
            deviceId = device?.optInt("id") ?: 0, entityId = entityId,
            sections = if (user != null && entityId != 0) sectionsOf(entityId, user.getInt("id")) else JSONObject(),
        )
        return route.handler(req)
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun sendError(ex: HttpExchange, status: Int, code: String, message: String) =
        send(ex, status, "application/json; charset=utf-8", json("error" to json("code" to code, "message" to message)).toString())

    private fun send(ex: HttpExchange, status: Int, contentType: String?, text: String?) {
        if (text == null) {
            ex.sendResponseHeaders(status, -1)
            return
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8787
    val server = StubServer(port).start()
    println(server.url)
    System.out.flush()
    Thread.currentThread().join()
}
