// Stands in for the app's backend server (test scope): JSON values, routing, errors, idempotency
// and multipart parsing for the in-memory replacement started by LocalServer.
package localserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json

/** A record or request body: JSON objects become mutable maps; keys starting with "_" stay server-side. */
typealias Obj = MutableMap<String, Any?>

fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)

fun Obj.s(k: String): String = this[k] as? String ?: ""
fun Obj.sn(k: String): String? = this[k] as? String
fun Obj.l(k: String): Long = (this[k] as? Number)?.toLong() ?: 0L
fun Obj.ln(k: String): Long? = (this[k] as? Number)?.toLong()
fun Obj.i(k: String): Int = (this[k] as? Number)?.toInt() ?: 0
fun Obj.d(k: String): Double = (this[k] as? Number)?.toDouble() ?: 0.0
fun Obj.dn(k: String): Double? = (this[k] as? Number)?.toDouble()
fun Obj.b(k: String): Boolean = this[k] as? Boolean ?: false
@Suppress("UNCHECKED_CAST")
fun Obj.o(k: String): Obj? = this[k] as? Obj
@Suppress("UNCHECKED_CAST")
fun Obj.objs(k: String): MutableList<Obj> = (this[k] as? MutableList<Obj>) ?: mutableListOf<Obj>().also { this[k] = it }
@Suppress("UNCHECKED_CAST")
fun Obj.longs(k: String): List<Long> = (this[k] as? List<Any?>).orEmpty().mapNotNull { (it as? Number)?.toLong() }

/** A required request field; absent or null gives 422. */
fun Obj.req(k: String): Any = this[k] ?: throw Fail(422, "invalid_request", "$k is required")

class Fail(val status: Int, val code: String, message: String) : RuntimeException(message)

fun notFound(what: String): Nothing = throw Fail(404, "not_found", "$what not found")
fun conflict(code: String, message: String): Nothing = throw Fail(409, code, message)

val json = Json { ignoreUnknownKeys = true }

fun fromJson(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValuesTo(linkedMapOf<String, Any?>()) { fromJson(it.value) }
    is JsonArray -> e.mapTo(mutableListOf()) { fromJson(it) }
    is JsonPrimitive -> when {
        e.isString -> e.content
        e.content == "true" || e.content == "false" -> e.content == "true"
        e.content.any { it == '.' || it == 'e' || it == 'E' } -> e.content.toDouble()
        else -> e.content.toLongOrNull() ?: e.content.toDouble()
    }
}

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { !(it.key as String).startsWith("_") }
        .associate { it.key as String to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** Deep copy, so a stored record can be decorated for one viewer. */
@Suppress("UNCHECKED_CAST")
fun copyOf(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(linkedMapOf<String, Any?>()) { it.key as String to copyOf(it.value) }
    is List<*> -> v.mapTo(mutableListOf()) { copyOf(it) }
    else -> v
}

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class Reply(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

fun jsonReply(status: Int, value: Any?) = Reply(status, toJson(value).toString().toByteArray())
fun errorReply(status: Int, code: String, message: String) = jsonReply(status, obj("error" to message, "code" to code))

/** 201 Created around a value. */
class Created(val value: Any?)

class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray) {
    val text get() = String(bytes)
}

class Call(
    val db: Db,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val raw: ByteArray,
) {
    val body: Obj by lazy {
        if (raw.isEmpty()) obj() else {
            val parsed = runCatching { json.parseToJsonElement(String(raw)) }.getOrNull()
            @Suppress("UNCHECKED_CAST")
            (parsed?.let(::fromJson) as? Obj) ?: throw Fail(400, "invalid_json", "The request body is not a JSON object")
        }
    }
    val parts: List<Part> by lazy { multipart(headers["content-type"].orEmpty(), raw) }
    fun part(name: String): String? = parts.firstOrNull { it.name == name && it.filename == null }?.text

    fun id(name: String): Long = params[name]?.toLongOrNull() ?: notFound("Resource")
    fun q(name: String): String? = query[name]
    fun qLong(name: String): Long? = query[name]?.toLongOrNull()

    private val bearer: String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    /** The caller, or null without a token. A token that is not (or no longer) valid is a 401 login_required. */
    fun userOrNull(): Obj? = bearer?.let { t ->
        db.tokens[t]?.let { db.users[it] } ?: throw Fail(401, "login_required", "Your session has expired. Sign in again.")
    }

    fun user(): Obj = userOrNull() ?: throw Fail(401, "login_required", "Sign in to continue.")
    val token get() = bearer
}

private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

class Route(val method: String, val segments: List<String>, val handler: (Call) -> Any?) {
    val literals = segments.count { !it.startsWith("{") }
    fun match(method: String, parts: List<String>): Map<String, String>? {
        if (method != this.method || parts.size != segments.size) return null
        val found = HashMap<String, String>()
        for ((i, seg) in segments.withIndex()) {
            if (seg.startsWith("{")) found[seg.trim('{', '}')] = parts[i] else if (seg != parts[i]) return null
        }
        return found
    }
}

class Router {
    val routes = mutableListOf<Route>()
    fun on(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }
    fun get(p: String, h: (Call) -> Any?) = on("GET", p, h)
    fun post(p: String, h: (Call) -> Any?) = on("POST", p, h)
    fun put(p: String, h: (Call) -> Any?) = on("PUT", p, h)
    fun patch(p: String, h: (Call) -> Any?) = on("PATCH", p, h)
    fun delete(p: String, h: (Call) -> Any?) = on("DELETE", p, h)

    fun dispatch(ex: HttpExchange, raw: ByteArray, db: Db): Reply {
        val method = ex.requestMethod.uppercase()
        val parts = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            decode(kv[0]) to decode(kv.getOrElse(1) { "" })
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val (route, params) = routes.mapNotNull { r -> r.match(method, parts)?.let { r to it } }
            .maxByOrNull { it.first.literals } ?: return errorReply(404, "not_found", "No such endpoint: $method /${parts.joinToString("/")}")
        val call = Call(db, "/" + parts.joinToString("/"), params, query, headers, raw)
        val key = headers["idempotency-key"]?.takeIf { method != "GET" && it.isNotBlank() }
            ?: return run(route, call)
        // Replays are scoped by caller, method, path and key; the body hash tells a retry from a reuse.
        val scope = "${call.token?.let { db.tokens[it] } ?: "anon"}|$method|${call.path}|$key"
        val hash = sha256(raw)
        db.idempotency[scope]?.let { (storedHash, reply) ->
            return if (storedHash == hash) reply
            else errorReply(422, "idempotency_key_reused", "This Idempotency-Key was already used for another request")
        }
        return run(route, call).also { if (it.status < 500 && it.status != 401) db.idempotency[scope] = hash to it }
    }

    private fun run(route: Route, call: Call): Reply = try {
        when (val out = route.handler(call)) {
            is Reply -> out
            is Created -> jsonReply(201, out.value)
            Unit -> Reply(204, ByteArray(0))
            else -> jsonReply(200, out)
        }
    } catch (f: Fail) {
        errorReply(f.status, f.code, f.message ?: "Request failed")
    }
}

/** multipart/form-data: each part's name, filename, content type and bytes. */
fun multipart(contentType: String, raw: ByteArray): List<Part> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
        ?: throw Fail(400, "invalid_multipart", "Expected multipart/form-data")
    val delimiter = "--$boundary".toByteArray()
    val out = mutableListOf<Part>()
    var pos = indexOf(raw, delimiter, 0)
    while (pos >= 0) {
        val start = pos + delimiter.size
        if (start + 1 < raw.size && raw[start] == '-'.code.toByte() && raw[start + 1] == '-'.code.toByte()) break
        val headerEnd = indexOf(raw, "\r\n\r\n".toByteArray(), start)
        val next = indexOf(raw, delimiter, start)
        if (headerEnd < 0 || next < 0) break
        val head = String(raw, start, headerEnd - start).lines().associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
        }
        val disposition = head["content-disposition"].orEmpty()
        fun attr(n: String) = Regex("""$n="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val bytes = raw.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2))
        out += Part(attr("name").orEmpty(), attr("filename"), head["content-type"] ?: "text/plain", bytes)
        pos = next
    }
    return out
}

private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - needle.size) {
        for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
