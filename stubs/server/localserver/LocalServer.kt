// Stands in for the app's backend server (test scope). LocalServer.start() serves the whole API in
// memory on 127.0.0.1; tests and the launcher call it, and drive the server-side parts no app
// call covers (operator approval, payments, roles, the update on offer) through the
// hooks below, which talk to the server over HTTP (/__test/...), so they reach the one running
// server even from another class loader (Robolectric loads test classes in its own).
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors

object LocalServer {
    const val API_BASE_URL = "com.torvarix.app.API_BASE_URL"
    const val UPDATE_MANIFEST_URL = "com.torvarix.app.UPDATE_MANIFEST_URL"

    @Volatile private var baseUrl: String? = null
    @Volatile private var down = false
    private val lock = Any()
    private lateinit var db: Db
    private val router = Router().apply { accountRoutes(); storeRoutes(); listRoutes(); huntRoutes(); fulfillmentRoutes(); runnerRoutes(); testRoutes() }

    private val seed: Obj by lazy {
        val text = LocalServer::class.java.getResourceAsStream("seed.json")?.use { String(it.readBytes()) }
            ?: java.io.File("stubs/server/localserver/seed.json").readText()
        @Suppress("UNCHECKED_CAST")
        fromJson(json.parseToJsonElement(text)) as Obj
    }

    /**
     * Starts the server once and returns its base URL ("http://127.0.0.1:<port>", no trailing
     * slash). The port comes from the system property com.torvarix.app.API_BASE_URL when it names
     * one (surefire sets it); otherwise a free port is taken and written into that property and
     * into com.torvarix.app.UPDATE_MANIFEST_URL ("<base>/app/version.json").
     */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val configured = System.getProperty(API_BASE_URL)?.trimEnd('/')?.takeIf { it.isNotBlank() }
        val port = configured?.let { runCatching { URI(it).port }.getOrNull() }?.takeIf { it > 0 } ?: 0
        val url = try {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "local-server").apply { isDaemon = true } }
            "http://127.0.0.1:${s.address.port}".also { db = Db(it, seed); s.start() }
        } catch (e: BindException) {
            // Already served in this JVM by a copy of this class from another class loader.
            val existing = configured ?: throw e
            check(runCatching { call("GET", "$existing/__test/ping", null) }.isSuccess) { "Port $port is taken by something else" }
            existing
        }
        System.setProperty(API_BASE_URL, url)
        System.setProperty(UPDATE_MANIFEST_URL, "$url/app/version.json")
        baseUrl = url
        return url
    }

    /** Drops every record and reloads the seed (users, tokens and all). */
    fun reset() = hook("reset", "{}")

    /** The update manifest (/app/version.json) offers this build; the app itself is 25. */
    fun setUpdate(versionCode: Int, versionName: String = "0.0.$versionCode", apkUrl: String? = null) =
        hook("update", """{"versionCode":$versionCode,"versionName":"$versionName","apkUrl":${apkUrl?.let { "\"$it\"" }}}""")

    /** Registers [username] (or signs in) and returns a session token, as POST /auth/register would. */
    fun token(username: String, password: String = "treasure"): String =
        Regex("\"token\":\"([^\"]+)\"").find(hook("session", """{"username":"$username","password":"$password"}"""))!!.groupValues[1]

    /**
     * Gives an account a role: "mapper", or "runner" with an active membership at [storeId] (at
     * every store when null).
     */
    fun grantRole(username: String, role: String, storeId: Long? = null) =
        hook("roles", """{"username":"$username","role":"$role","store_id":$storeId}""")

    /** An operator approves a submitted store map; it becomes the latest map of its floor. */
    fun approveMap(mapId: Long) = hook("maps/$mapId/approve", "{}")

    /** The payment provider reports the order's commitment checkout as paid (what opening its checkout_url does). */
    fun payOrder(orderId: Long) = call("GET", "${start()}/provider/checkout/$orderId", null)

    /** The server's record of a device (push token, hunt alerts, presence store) as JSON. */
    fun device(installationId: String): String = call("GET", "${start()}/__test/devices/$installationId", null)

    /** While [down], app requests go unanswered, their connections closed, as in a network outage; a reset ends it. */
    fun outage(down: Boolean) = hook("outage", """{"down":$down}""")

    /** The stills bundle (a zip) uploaded for a survey. */
    fun stills(surveyId: String): ByteArray = URI("${start()}/__test/stills/$surveyId").toURL().readBytes()

    private fun hook(path: String, body: String): String = call("POST", "${start()}/__test/$path", body)

    private fun call(method: String, url: String, body: String?): String {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val ok = c.responseCode in 200..299
        val text = (if (ok) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        check(ok) { "$method $url failed: ${c.responseCode} $text" }
        return text
    }

    private fun Router.testRoutes() {
        get("/__test/ping") { "localserver" }
        post("/__test/reset") { c -> db = Db(c.db.base, seed); down = false; obj("reset" to true) }
        post("/__test/outage") { c -> down = c.body.b("down"); obj("down" to down) }
        post("/__test/update") { c -> c.db.update.putAll(c.body); c.db.update }
        post("/__test/session") { c ->
            val name = c.body.s("username")
            val user = c.db.users.values.firstOrNull { it.s("username") == name } ?: c.db.createUser(name, c.body.s("password"), "")
            c.db.session(user)
        }
        post("/__test/roles") { c ->
            val user = c.db.users.values.firstOrNull { it.s("username") == c.body.s("username") } ?: notFound("User")
            when (c.body.s("role")) {
                "mapper" -> user["is_mapper"] = true
                "runner" -> c.db.grantRunner(user, listOfNotNull(c.body.ln("store_id")))
                else -> throw Fail(422, "invalid_role", "Unknown role")
            }
            user
        }
        post("/__test/maps/{id}/approve") { c -> c.db.approveMap(c.db.maps.need(c.id("id"), "Store map")) }
        get("/__test/devices/{id}") { c -> c.db.devices[c.params["id"]] ?: notFound("Device") }
        get("/__test/stills/{survey}") { c ->
            val slot = c.db.stillsSlots.values.firstOrNull { it["survey_id"] == c.params["survey"] && it["_bytes"] != null }
            Reply(200, slot?.get("_bytes") as? ByteArray ?: notFound("Stills"), "application/zip")
        }
    }

    private fun handle(ex: HttpExchange) {
        if (down && !ex.requestURI.path.startsWith("/__test/")) return ex.close()
        val reply = try {
            val raw = ex.requestBody.readBytes()
            synchronized(lock) { router.dispatch(ex, raw, db) }
        } catch (f: Fail) {
            errorReply(f.status, f.code, f.message ?: "Request failed")
        } catch (e: Exception) {
            errorReply(500, "server_error", e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val empty = reply.status == 204 || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }
}
