// Stands in for the app's backend server (test scope): the in-memory tables, the seed loaded
// from seed.json, and the store-map, product and matching rules several endpoints share.
package localserver

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.PriorityQueue
import kotlin.math.hypot

class Table : LinkedHashMap<Long, Obj>() {
    var seq = 0L
    fun add(o: Obj): Obj {
        val id = o.ln("id") ?: ++seq
        if (id > seq) seq = id
        o["id"] = id
        put(id, o)
        return o
    }
    fun need(id: Long?, what: String): Obj = id?.let { get(it) } ?: notFound(what)
}

private val random = SecureRandom()
fun randomToken(bytes: Int = 32): String {
    val b = ByteArray(bytes).also(random::nextBytes)
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }

class Db(val base: String, seed: Obj) {
    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    fun ts(plusSeconds: Long = 0): String = now().plusSeconds(plusSeconds).toString()
    fun passed(at: String?): Boolean = !at.isNullOrEmpty() && Instant.parse(at) <= now()

    private var misc = 0L
    /** Ids of records that live inside others (stops, order items, events…). */
    fun nextId() = ++misc

    val users = Table(); val tokens = HashMap<String, Long>()
    val stores = Table(); val suggestions = Table(); val maps = Table()
    val drafts = HashMap<String, Obj>(); val stillsSlots = HashMap<String, Obj>(); val mappingEvents = HashSet<String>()
    val products = Table(); val sightings = Table(); val placements = Table()
    val media = HashMap<String, Pair<String, ByteArray>>()
    val lists = Table(); val entries = Table(); val routes = Table(); val shares = HashMap<String, Obj>()
    val ads = Table(); val adEvents = HashSet<String>(); val importedDevices = HashSet<String>()
    val hunts = Table(); val claims = HashSet<Pair<Long, Long>>(); val submissions = Table(); val notifications = Table()
    val devices = HashMap<String, Obj>()
    val quotes = Table(); val orders = Table(); val runners = HashMap<Long, Obj>(); val batches = Table()
    val idempotency = HashMap<String, Pair<String, Reply>>()
    val feePolicy: Obj = seed.o("fee_policy")!!
    val observability: Obj = seed.o("observability")!!
    val update = copyOf(seed.o("update")) as Obj

    init {
        seed.objs("stores").forEach { stores.add(copyOf(it) as Obj) }
        seed.objs("maps").forEach { m ->
            maps.add((copyOf(m) as Obj).apply { put("survey_id", ""); put("created_at", ts()); put("updated_at", ts()) })
        }
        seed.objs("products").forEach { p ->
            val product = products.add(obj("id" to p.l("id"), "sku" to p.s("gtin"), "gtin" to p.s("gtin"), "name" to p.s("name"),
                "brand" to p.s("brand"), "category" to p.s("category"), "canonical_image_url" to "", "_price_cents" to p.ln("price_cents")))
            p.objs("placements").forEach { at ->
                val map = maps.need(at.l("store_map_id"), "Store map")
                val node = Graph(map).nodes[at.s("node")]!!
                val sighting = sightings.add(sightingRecord(product, map.l("store_id"), map, at.s("node"), node.d("x"), node.d("y"), p.ln("price_cents"), null, false, ""))
                placeSighting(sighting)
            }
        }
        seed.objs("survey_candidates").forEach { c ->
            val map = maps.need(c.l("store_map_id"), "Store map")
            val node = Graph(map).nodes[c.s("node")]!!
            placements.add(placementRecord(null, map, c.s("node"), node.d("x"), node.d("y")).apply {
                put("survey_label", c.s("label")); put("survey_candidate_key", c.s("key")); put("status", "unconfirmed")
            })
        }
        seed.objs("ads").forEach { a ->
            ads.add((copyOf(a) as Obj).apply { put("starts_at", ts(-86_400)); put("ends_at", ts(86_400L * a.l("days"))) })
        }
        seed.objs("users").forEach { u ->
            val user = createUser(u.s("username"), u.s("password"), "")
            user["is_mapper"] = u.b("is_mapper")
            if (u.b("is_runner")) grantRunner(user, u.longs("runner_store_ids"))
        }
    }

    // ---- accounts -------------------------------------------------------------------------
    fun passwordHash(username: String, password: String) = sha256("$username:$password".toByteArray())

    fun createUser(username: String, password: String?, email: String): Obj = users.add(obj(
        "username" to username, "display_name" to username.substringBefore('@'), "email" to email,
        "points_balance" to 0L, "is_mapper" to false, "is_runner" to false,
        "_password" to password?.let { passwordHash(username, it) }, "created_at" to ts(),
    ))

    fun session(user: Obj): Obj {
        val token = randomToken()
        tokens[token] = user.l("id")
        return obj("token" to token, "user" to user)
    }

    fun grantRunner(user: Obj, storeIds: List<Long>) {
        user["is_runner"] = true
        val runner = runners.getOrPut(user.l("id")) {
            obj("id" to nextId(), "user_id" to user.l("id"), "status" to "active", "version" to 1, "memberships" to mutableListOf<Obj>(), "presence" to null)
        }
        for (storeId in storeIds.ifEmpty { stores.keys.toList() }) {
            if (runner.objs("memberships").none { it.l("store_id") == storeId }) {
                runner.objs("memberships") += obj("id" to nextId(), "store_id" to storeId, "store_name" to stores[storeId]?.s("name").orEmpty(), "status" to "active")
                runner["version"] = runner.i("version") + 1
            }
        }
    }

    fun addPoints(userId: Long?, points: Int) {
        users[userId ?: return]?.let { it["points_balance"] = it.l("points_balance") + points }
    }

    fun notify(userId: Long, type: String, resourceType: String, resourceId: Long?, payload: Obj): Obj =
        notifications.add(obj("_user" to userId, "event_type" to type, "resource_type" to resourceType, "resource_id" to resourceId,
            "payload" to payload.apply { putIfAbsent("event_category", type) }, "read_at" to null, "created_at" to ts()))

    fun saveMedia(bytes: ByteArray, type: String): String {
        val id = randomToken(12) + if (type.contains("png")) ".png" else ".jpg"
        media[id] = type to bytes
        return "$base/media/$id"
    }

    // ---- stores and maps ------------------------------------------------------------------
    fun storeName(id: Long?) = stores[id]?.s("name").orEmpty()

    fun latestMap(storeId: Long, floor: String): Obj? =
        maps.values.filter { it.l("store_id") == storeId && it.s("floor") == floor && it.s("status") == "approved" }
            .maxByOrNull { it.i("display_version") * 1_000_000L + it.l("id") }

    fun storeAt(lat: Double, lng: Double): Obj? = stores.values
        .map { it to metersBetween(lat, lng, it.d("lat"), it.d("lng")) }
        .filter { (s, d) -> d <= s.d("radius_m") }
        .minByOrNull { it.second }?.first

    // ---- products, sightings, placements ----------------------------------------------------
    fun sightingRecord(product: Obj, storeId: Long?, map: Obj?, node: String, x: Double?, y: Double?, priceCents: Long?,
                       reporter: Long?, soldOut: Boolean, imageUrl: String): Obj = obj(
        "product_id" to product.l("id"), "sku" to product.s("gtin"), "gtin" to product.s("gtin"), "name" to product.s("name"),
        "brand" to product.s("brand"), "category" to product.s("category"), "price_cents" to priceCents,
        "currency" to if (priceCents != null) "USD" else "", "lat" to null, "lng" to null, "store_id" to storeId,
        "store_map_id" to map?.l("id"), "map_node_id" to node, "map_x" to x, "map_y" to y, "floor" to map?.s("floor").orEmpty(),
        "aisle" to "", "shelf" to "", "availability" to if (soldOut) "sold_out" else "in_stock", "confirmations" to 0,
        "sold_out" to soldOut, "image_url" to imageUrl, "reported_by" to reporter, "created_at" to ts(),
    )

    fun placementRecord(product: Obj?, map: Obj, node: String, x: Double, y: Double): Obj = obj(
        "product_id" to product?.l("id"), "store_id" to map.l("store_id"), "store_map_id" to map.l("id"), "floor" to map.s("floor"),
        "x" to x, "y" to y, "node_id" to node, "present_votes" to 0, "absent_votes" to 0, "status" to "active",
        "sighting_id" to null, "survey_label" to "", "survey_candidate_key" to "", "thumbnail_url" to "", "frame_url" to "",
        "_voters" to HashSet<Long>(),
    )

    /** A sighting with a map point pins its product there: the pin within 3 m is refreshed, or a new one made. */
    fun placeSighting(sighting: Obj): Obj? {
        val map = maps[sighting.ln("store_map_id") ?: return null] ?: return null
        val x = sighting.dn("map_x") ?: return null
        val y = sighting.dn("map_y") ?: return null
        val node = sighting.s("map_node_id").ifBlank { Graph(map).nearest(x, y).orEmpty() }
        val pin = placements.values.firstOrNull {
            it.ln("product_id") == sighting.ln("product_id") && it.l("store_map_id") == map.l("id") && hypot(it.d("x") - x, it.d("y") - y) <= 3.0
        } ?: placements.add(placementRecord(products[sighting.l("product_id")], map, node, x, y))
        pin["x"] = x; pin["y"] = y; pin["node_id"] = node; pin["sighting_id"] = sighting.l("id")
        if (sighting.s("image_url").isNotEmpty()) { pin["thumbnail_url"] = sighting.s("image_url"); pin["frame_url"] = sighting.s("image_url") }
        if (!sighting.b("sold_out") && pin.s("status") == "disputed") pin["status"] = "active"
        sighting["_placement"] = pin.l("id")
        return pin
    }

    /** The product's pin in the store (on [floor] when given): an undisputed one first, newest first. */
    fun placementFor(productId: Long, storeId: Long, floor: String? = null): Obj? = placements.values
        .filter { it.ln("product_id") == productId && it.l("store_id") == storeId && (floor == null || it.s("floor") == floor) }
        .maxWithOrNull(compareBy<Obj>({ it.s("status") != "disputed" }, { it.l("id") }))

    fun latestSighting(productId: Long, storeId: Long): Obj? =
        sightings.values.lastOrNull { it.ln("product_id") == productId && it.ln("store_id") == storeId }

    fun summary(product: Obj, pin: Obj?): Obj = obj(
        "id" to product.l("id"), "name" to product.s("name"), "brand" to product.s("brand"), "category" to product.s("category"),
        "confirmed" to true, "survey_label" to "", "survey_candidate_key" to "",
    ).apply { putAll(pinFields(pin)) }

    fun surveySummary(pin: Obj): Obj = obj(
        "id" to -pin.l("id"), "name" to pin.s("survey_label"), "brand" to "", "category" to "", "confirmed" to false,
        "survey_label" to pin.s("survey_label"), "survey_candidate_key" to pin.s("survey_candidate_key"),
    ).apply { putAll(pinFields(pin)) }

    private fun pinFields(pin: Obj?) = obj(
        "nearest_node_id" to pin?.s("node_id").orEmpty(), "thumbnail_url" to pin?.s("thumbnail_url").orEmpty(),
        "frame_url" to pin?.s("frame_url").orEmpty(), "frame_bbox_2d" to emptyList<Int>(), "placement_id" to (pin?.l("id") ?: 0L),
        "present_votes" to (pin?.i("present_votes") ?: 0), "absent_votes" to (pin?.i("absent_votes") ?: 0),
        "status" to pin?.s("status").orEmpty(), "store_map_id" to (pin?.l("store_map_id") ?: 0L),
        "map_x_m" to pin?.dn("x"), "map_y_m" to pin?.dn("y"),
    )

    fun surveyPin(storeId: Long, key: String): Obj? =
        placements.values.firstOrNull { it.l("store_id") == storeId && key.isNotBlank() && it.s("survey_candidate_key") == key }

    /** Candidates for a list entry: products seen in the store whose text matches, the selected one first. */
    fun candidates(entry: Obj, storeId: Long, limit: Int): List<Obj> {
        if (entry.s("survey_candidate_key").isNotBlank()) return emptyList()
        val selected = entry.ln("selected_product_id")
        return products.values.mapNotNull { p ->
            val score = if (p.l("id") == selected) 1000 else textScore(entry.s("query_text"), p)
            val seen = latestSighting(p.l("id"), storeId)
            if (score <= 0 || seen == null) null else Triple(p, seen, score)
        }.sortedByDescending { it.third }.take(limit).map { (p, seen, score) ->
            obj("product" to summary(p, placementFor(p.l("id"), storeId)),
                "sighting" to obj("id" to seen.l("id"), "store_id" to storeId, "store_map_id" to seen.ln("store_map_id"),
                    "map_node_id" to seen.s("map_node_id"), "availability" to seen.s("availability")),
                "match_reason" to when { score == 1000 -> "selected_product"; score >= 80 -> "name"; else -> "keyword" },
                "match_score" to minOf(score, 100))
        }
    }
}

/** How well a query names a product: 0 for no match, up to 100 for the exact name. */
fun textScore(query: String, product: Obj): Int {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return 0
    val name = product.s("name").lowercase()
    val all = "$name ${product.s("brand")} ${product.s("category")} ${product.s("gtin")}".lowercase()
    val words = q.split(Regex("\\s+")).map { if (it.length > 3) it.removeSuffix("s") else it }
    return when {
        name == q -> 100
        name.startsWith(q) -> 90
        words.all { it in name } -> 80
        words.all { it in all } -> 50
        else -> 0
    }
}

fun metersBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * r * Math.asin(Math.sqrt(a))
}

/** A store map's walkable graph: nodes, and edges as two-way links weighted by length. */
class Graph(map: Obj) {
    private val geometry = map.o("geometry") ?: obj()
    val nodes: Map<String, Obj> = geometry.objs("nodes").associateBy { it.s("id") }
    private val links = HashMap<String, MutableSet<String>>()
    init {
        for (e in geometry.objs("edges")) {
            val a = e.s("from"); val b = e.s("to")
            if (a in nodes && b in nodes) { links.getOrPut(a) { mutableSetOf() } += b; links.getOrPut(b) { mutableSetOf() } += a }
        }
    }
    fun x(id: String) = nodes.getValue(id).d("x")
    fun y(id: String) = nodes.getValue(id).d("y")
    fun point(id: String): Obj = obj("x" to x(id), "y" to y(id))
    fun gap(a: String, b: String) = hypot(x(a) - x(b), y(a) - y(b))
    fun nearest(px: Double, py: Double): String? = nodes.values.filter { it.s("kind") != "shelf" }
        .minByOrNull { hypot(it.d("x") - px, it.d("y") - py) }?.s("id")
    fun ofKind(kind: String): String? = nodes.values.firstOrNull { it.s("kind") == kind }?.s("id")
    fun start(): String? = ofKind("entrance") ?: nodes.keys.firstOrNull()

    /** Shortest walk over the edges (Dijkstra); a straight line where no edges join the two. */
    fun walk(from: String, to: String): Pair<List<String>, Double> {
        val dist = hashMapOf(from to 0.0)
        val prev = HashMap<String, String>()
        val queue = PriorityQueue<Pair<Double, String>>(compareBy { it.first }).apply { add(0.0 to from) }
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (n == to) break
            if (d > dist.getValue(n)) continue
            for (m in links[n].orEmpty()) {
                val nd = d + gap(n, m)
                if (nd < (dist[m] ?: Double.MAX_VALUE)) { dist[m] = nd; prev[m] = n; queue.add(nd to m) }
            }
        }
        val total = dist[to] ?: return listOf(from, to) to gap(from, to)
        return generateSequence(to) { prev[it] }.toList().reversed() to total
    }

    /** Visits [targets] nearest-first from [from]; returns the order, the node path and its length. */
    fun tour(from: String, targets: List<String>, end: String?): Triple<List<Int>, List<String>, Double> {
        val left = targets.indices.toMutableList()
        val order = mutableListOf<Int>(); val path = mutableListOf(from); var at = from; var total = 0.0
        fun go(to: String) { val (p, d) = walk(at, to); path += p.drop(1); total += d; at = to }
        while (left.isNotEmpty()) {
            val next = left.minBy { walk(at, targets[it]).second }
            left.remove(next); order += next; go(targets[next])
        }
        if (end != null) go(end)
        return Triple(order, path, total)
    }
}
