// Stands in for the app's backend server (test scope): shopping lists and entries, matches,
// routes over the store map's nodes and edges, stop updates, repeat trips, sponsored items on
// the route, and list sharing by token.
package localserver

import kotlin.math.hypot

private const val SHARE_DAYS = 7L

fun Call.ownList(): Obj {
    val user = user()
    return db.lists[id("list")]?.takeIf { it.ln("_owner") == user.l("id") } ?: notFound("Shopping list")
}

private fun Call.ownRoute(): Obj {
    val user = user()
    val route = db.routes[id("route")] ?: notFound("Route")
    if (db.lists[route.l("shopping_list_id")]?.ln("_owner") != user.l("id")) notFound("Route")
    return route
}

fun Db.entriesOf(listId: Long) = entries.values.filter { it.l("shopping_list_id") == listId }

fun Db.listView(list: Obj): Obj = (copyOf(list) as Obj).apply { put("entries", entriesOf(list.l("id"))) }

fun Db.createList(owner: Long, storeId: Long, name: String): Obj = lists.add(obj(
    "store_id" to storeId, "name" to name, "status" to "active", "created_at" to ts(), "updated_at" to ts(), "_owner" to owner))

fun Db.activeRoute(list: Obj): Obj? = list.ln("_route")?.let { routes[it] }

private fun Db.touch(list: Obj) { list["updated_at"] = ts() }

fun Db.entryMatches(entry: Obj, storeId: Long, limit: Int): Obj {
    val found = candidates(entry, storeId, limit)
    val pin = entry.ln("placement_id")?.let { placements[it] }
        ?: surveyPin(storeId, entry.s("survey_candidate_key"))
        ?: (entry.ln("selected_product_id") ?: found.singleOrNull()?.o("product")?.l("id"))?.let { placementFor(it, storeId) }
    return obj("entry" to entry, "candidates" to found, "thumbnail_url" to pin?.s("thumbnail_url").orEmpty(),
        "frame_url" to pin?.s("frame_url").orEmpty(), "placement_id" to (pin?.l("id") ?: 0L),
        "confirmed" to (pin?.s("status") == "confirmed"), "placement_status" to pin?.s("status").orEmpty())
}

/** Where an entry is picked on [map]: its pin, its survey candidate, or its one product's pin. */
private fun Db.target(entry: Obj, storeId: Long, map: Obj, graph: Graph): Obj? {
    val pin = entry.ln("placement_id")?.let { placements[it] }?.takeIf { it.l("store_id") == storeId }
        ?: surveyPin(storeId, entry.s("survey_candidate_key"))
        ?: (entry.ln("selected_product_id") ?: candidates(entry, storeId, 2).singleOrNull()?.o("product")?.l("id"))
            ?.let { placementFor(it, storeId, map.s("floor")) }
        ?: return null
    if (pin.s("floor") != map.s("floor")) return null
    val node = pin.s("node_id").takeIf { pin.l("store_map_id") == map.l("id") && it in graph.nodes } ?: graph.nearest(pin.d("x"), pin.d("y")) ?: return null
    return obj("node" to node, "product_id" to pin.ln("product_id"), "sighting_id" to pin.ln("sighting_id"),
        "survey_label" to pin.s("survey_label"), "survey_candidate_key" to pin.s("survey_candidate_key"),
        "uncertain" to (pin.s("survey_candidate_key").isNotEmpty() || pin.s("status") == "disputed"),
        "map_point" to obj("x" to pin.d("x"), "y" to pin.d("y")))
}

/**
 * A walk from the start (the given point, else the entrance) past every placed entry,
 * nearest first over the map's edges, ending at the checkout. It becomes the list's active
 * route; with [appendRouteId] it covers only [entryIds] and replaces that route (partial).
 */
fun Db.buildRoute(list: Obj, floor: String, start: Obj?, entryIds: List<Long>?, appendRouteId: Long?): Obj {
    val storeId = list.l("store_id")
    val map = latestMap(storeId, floor) ?: throw Fail(404, "map_not_found", "This Store does not have an approved map for that floor yet.")
    val graph = Graph(map)
    val all = entriesOf(list.l("id"))
    appendRouteId?.let { id -> routes[id]?.takeIf { it.l("shopping_list_id") == list.l("id") } ?: throw Fail(422, "invalid_route", "Route $id is not this list's") }
    val chosen = (entryIds?.distinct()?.map { id -> all.firstOrNull { it.l("id") == id } ?: throw Fail(422, "invalid_entry", "Entry $id is not on this list") } ?: all)
        .filter { it["completed_at"] == null }
    chosen.firstOrNull { it.ln("selected_product_id") == null && it.s("survey_candidate_key").isBlank() && candidates(it, storeId, 2).size > 1 }?.let {
        throw Fail(422, "product_selection_required", "Select one product for \"${it.s("query_text")}\"")
    }
    val placed = chosen.mapNotNull { e -> target(e, storeId, map, graph)?.let { e to it } }
    val startNode = start?.let { graph.nearest(it.d("x"), it.d("y")) } ?: graph.start() ?: throw Fail(422, "map_not_routable", "The map has no nodes")
    val (order, path, length) = graph.tour(startNode, placed.map { it.second.s("node") }, graph.ofKind("checkout"))
    val startPoint = start?.let { obj("x" to it.d("x"), "y" to it.d("y")) } ?: graph.point(startNode)
    val lead = start?.let { hypot(it.d("x") - graph.x(startNode), it.d("y") - graph.y(startNode)) } ?: 0.0
    val stops = order.mapIndexed { position, i ->
        val (entry, t) = placed[i]
        obj("id" to nextId(), "shopping_list_entry_id" to entry.l("id")).apply {
            putAll(t); remove("node"); put("position", position); put("status", "pending"); put("updated_at", ts())
        }
    }
    val route = routes.add(obj(
        "shopping_list_id" to list.l("id"), "store_id" to storeId, "store_map_id" to map.l("id"), "floor" to map.s("floor"),
        "status" to if (stops.isEmpty()) "completed" else "in_progress", "partial" to (appendRouteId != null),
        "entry_cutoff_id" to (all.maxOfOrNull { it.l("id") } ?: 0L), "segment_entry_ids" to chosen.map { it.l("id") },
        "start_point" to startPoint, "path_points" to (listOf(startPoint) + path.map(graph::point)).fold(mutableListOf<Obj>()) { acc, p -> if (acc.lastOrNull() != p) acc += p; acc },
        "unresolved_entry_ids" to (chosen - placed.map { it.first }.toSet()).map { it.l("id") },
        "distance_m" to Math.round((lead + length) * 10) / 10.0,
        "estimated_seconds" to ((lead + length) / 1.1 + 20 * stops.size).toInt(),
        "stops" to stops.toMutableList(), "created_at" to ts(), "updated_at" to ts()))
    activeRoute(list)?.let { it["status"] = "replaced" }
    list["_route"] = route.l("id")
    return route
}

fun Router.listRoutes() {
    get("/shopping-lists") { c ->
        val user = c.user()
        c.db.lists.values.filter { l ->
            l.ln("_owner") == user.l("id") && (c.qLong("store_id") == null || l.l("store_id") == c.qLong("store_id")) &&
                (c.q("status").isNullOrBlank() || l.s("status") == c.q("status"))
        }.map(c.db::listView)
    }
    post("/shopping-lists") { c ->
        val user = c.user()
        val storeId = c.db.stores.need(c.body.ln("store_id"), "Store").l("id")
        c.db.listView(c.db.createList(user.l("id"), storeId, c.body.s("name").trim().ifBlank { "My list" }))
    }
    get("/shopping-lists/bundle") { c ->
        val user = c.user()
        val storeId = c.db.stores.need(c.qLong("store_id"), "Store").l("id")
        val mine = c.db.lists.values.filter { it.ln("_owner") == user.l("id") && it.l("store_id") == storeId && it.s("status") == "active" }
            .ifEmpty { listOf(c.db.createList(user.l("id"), storeId, "My list")) }
        val list = mine.firstOrNull { it.l("id") == c.qLong("prefer_list_id") } ?: mine.maxBy { it.s("updated_at") }
        val limit = c.qLong("limit_per_entry")?.toInt() ?: 5
        obj("lists" to mine.map(c.db::listView), "list" to c.db.listView(list),
            "matches" to c.db.entriesOf(list.l("id")).map { c.db.entryMatches(it, storeId, limit) }, "route" to c.db.activeRoute(list))
    }
    get("/shopping-lists/{list}") { c -> c.db.listView(c.ownList()) }
    patch("/shopping-lists/{list}") { c ->
        val list = c.ownList()
        list["name"] = c.body.s("name").trim().ifBlank { throw Fail(422, "invalid_name", "Name the list") }
        c.db.touch(list)
        c.db.listView(list)
    }
    delete("/shopping-lists/{list}") { c ->
        val list = c.ownList()
        c.db.lists.remove(list.l("id"))
        c.db.entries.values.removeIf { it.l("shopping_list_id") == list.l("id") }
        c.db.shares.values.removeIf { it.l("list_id") == list.l("id") }
        Unit
    }

    post("/shopping-lists/{list}/shares") { c ->
        val list = c.ownList()
        val token = randomToken()
        val share = obj("id" to c.db.nextId(), "token" to token, "list_id" to list.l("id"), "expires_at" to c.db.ts(SHARE_DAYS * 86_400))
        c.db.shares[token] = share
        obj("id" to share.l("id"), "url" to "https://app-links.example/shared-list?token=$token", "expires_at" to share.s("expires_at"),
            "preview" to preview(c.db, share))
    }
    get("/shopping-list-shares/{token}") { c -> preview(c.db, liveShare(c)) }
    post("/shopping-list-shares/{token}/copy") { c ->
        val user = c.user()
        val source = c.db.lists.need(liveShare(c).l("list_id"), "Shopping list")
        val copy = c.db.createList(user.l("id"), source.l("store_id"), source.s("name"))
        for (e in c.db.entriesOf(source.l("id"))) {
            c.db.entries.add((copyOf(e) as Obj).apply {
                remove("id"); put("shopping_list_id", copy.l("id")); put("completed_at", null); put("placement_id", null)
                put("created_at", c.db.ts()); put("updated_at", c.db.ts())
            })
        }
        c.db.listView(copy)
    }
    post("/shopping-lists/{list}/import-device") { c ->
        val list = c.ownList()
        // Lists kept on a device before accounts existed are not held here, so there is nothing to move; it happens once.
        if (!c.db.importedDevices.add("${list.l("_owner")}|${c.body.s("device_id")}"))
            conflict("device_list_already_imported", "This device's list was already imported")
        emptyList<Obj>()
    }

    post("/shopping-lists/{list}/entries") { c ->
        val list = c.ownList()
        val query = c.body.s("query_text").trim().ifBlank { throw Fail(422, "invalid_query", "Name the item") }
        val productId = c.body.ln("selected_product_id")?.also { c.db.products.need(it, "Product") }
        val key = c.body.s("survey_candidate_key").trim()
        c.db.entriesOf(list.l("id")).firstOrNull { e ->
            e["completed_at"] == null && ((productId != null && e.ln("selected_product_id") == productId) ||
                (key.isNotEmpty() && e.s("survey_candidate_key") == key) ||
                (key.isEmpty() && e.s("survey_candidate_key").isBlank() && e.s("query_text").equals(query, ignoreCase = true)))
        }?.let { conflict("shopping_list_entry_exists", "${it.s("query_text")} is already on your list.") }
        c.db.touch(list)
        c.db.entries.add(obj("shopping_list_id" to list.l("id"), "query_text" to query, "quantity" to maxOf(1, c.body.i("quantity")),
            "match_mode" to if (productId != null) "exact" else "any", "selected_product_id" to productId, "survey_candidate_key" to key,
            "placement_id" to c.body.ln("placement_id")?.takeIf { it in c.db.placements }, "completed_at" to null,
            "created_at" to c.db.ts(), "updated_at" to c.db.ts()))
    }
    patch("/shopping-lists/{list}/entries/{entry}") { c ->
        val list = c.ownList()
        val entry = c.db.entries[c.id("entry")]?.takeIf { it.l("shopping_list_id") == list.l("id") } ?: notFound("Entry")
        val b = c.body
        val productId = b.ln("selected_product_id")?.also { c.db.products.need(it, "Product") }
        when {
            "completed" in b -> entry["completed_at"] = if (b.b("completed")) entry["completed_at"] ?: c.db.ts() else null
            "query_text" in b -> {
                entry["query_text"] = b.s("query_text").trim().ifBlank { entry.s("query_text") }
                entry["survey_candidate_key"] = b.s("survey_candidate_key")
                entry["selected_product_id"] = productId
                entry["match_mode"] = if (productId != null) "exact" else "any"
            }
            "selected_product_id" in b -> {
                entry["selected_product_id"] = productId
                entry["match_mode"] = if (productId != null) "exact" else "any"
                b.sn("survey_candidate_key")?.let { entry["survey_candidate_key"] = it } ?: run { if (productId != null) entry["survey_candidate_key"] = "" }
            }
            else -> throw Fail(422, "invalid_request", "Nothing to change")
        }
        entry["updated_at"] = c.db.ts(); c.db.touch(list)
        entry
    }
    delete("/shopping-lists/{list}/entries/{entry}") { c ->
        val list = c.ownList()
        c.db.entries[c.id("entry")]?.takeIf { it.l("shopping_list_id") == list.l("id") } ?: notFound("Entry")
        c.db.entries.remove(c.id("entry"))
        c.db.activeRoute(list)?.let { r ->
            r.objs("stops").removeIf { it.l("shopping_list_entry_id") == c.id("entry") }
            r["unresolved_entry_ids"] = r.longs("unresolved_entry_ids") - c.id("entry")
        }
        c.db.touch(list)
        Unit
    }
    // Matches the entries again against the store's products (e.g. after a sponsored item was added).
    post("/shopping-lists/{list}/enrich") { c ->
        val list = c.ownList()
        c.db.entriesOf(list.l("id")).map { c.db.entryMatches(it, list.l("store_id"), 5) }
    }
    get("/shopping-lists/{list}/matches") { c ->
        val list = c.ownList()
        val limit = c.qLong("limit_per_entry")?.toInt() ?: 5
        c.db.entriesOf(list.l("id")).map { c.db.entryMatches(it, list.l("store_id"), limit) }
    }

    post("/shopping-lists/{list}/routes") { c ->
        val list = c.ownList()
        val b = c.body
        val ids = b["entry_ids"]?.let { b.longs("entry_ids") }
        if (ids != null && b.ln("append_route_id") == null) throw Fail(422, "invalid_request", "append_route_id is required with entry_ids")
        c.db.buildRoute(list, b.s("floor").ifBlank { "Ground" }, b.o("start_point"), ids, b.ln("append_route_id"))
    }
    get("/shopping-lists/{list}/route") { c ->
        c.db.activeRoute(c.ownList()) ?: throw Fail(404, "route_not_found", "This list has no active route")
    }
    post("/shopping-lists/{list}/repeat-trip") { c ->
        val list = c.ownList()
        val db = c.db
        val floor = c.body.s("floor").ifBlank { "Ground" }
        val previous = db.activeRoute(list)
        val entries = db.entriesOf(list.l("id"))
        entries.forEach { it["completed_at"] = null; it["updated_at"] = db.ts() }
        val covered = previous?.let { p -> p.objs("stops").map { it.l("shopping_list_entry_id") } + p.longs("unresolved_entry_ids") }?.toSet()
        val reuse = previous != null && !previous.b("partial") && previous.l("store_map_id") == db.latestMap(list.l("store_id"), floor)?.l("id") &&
            covered == entries.map { it.l("id") }.toSet()
        val route = if (reuse) {
            db.routes.add((copyOf(previous) as Obj).apply {
                remove("id"); put("status", if (objs("stops").isEmpty()) "completed" else "in_progress")
                objs("stops").forEach { it["id"] = db.nextId(); it["status"] = "pending"; it["updated_at"] = db.ts() }
                put("created_at", db.ts()); put("updated_at", db.ts())
            }).also { previous!!["status"] = "replaced"; list["_route"] = it.l("id") }
        } else db.buildRoute(list, floor, null, null, null)
        db.touch(list)
        obj("list" to db.listView(list), "route" to route, "reused_plan" to reuse)
    }
    patch("/routes/{route}/stops/{stop}") { c ->
        val route = c.ownRoute()
        val stop = route.objs("stops").firstOrNull { it.l("id") == c.id("stop") } ?: notFound("Stop")
        val status = c.body.s("status")
        if (status !in setOf("pending", "picked", "skipped")) throw Fail(422, "invalid_status", "Unknown stop status")
        if (stop.s("status") != status) {
            if (stop.s("status") != "pending" && status != "pending") conflict("invalid_stop_transition", "Set the stop back to pending first")
            stop["status"] = status; stop["updated_at"] = c.db.ts()
        }
        // A picked stop completes its entry; pending or skipped clears it (as the app's local store does).
        c.db.entries[stop.l("shopping_list_entry_id")]?.let { it["completed_at"] = if (status == "picked") it["completed_at"] ?: c.db.ts() else null }
        route["status"] = if (route.objs("stops").any { it.s("status") == "pending" }) "in_progress" else "completed"
        route["updated_at"] = c.db.ts()
        route
    }

    get("/routes/{route}/ads") { c ->
        val route = c.ownRoute()
        val db = c.db
        val listed = db.entriesOf(route.l("shopping_list_id")).mapNotNull { it.ln("selected_product_id") }.toSet()
        val path = route.objs("path_points")
        val ads = db.ads.values.filter {
            it.l("store_id") == route.l("store_id") && it.l("product_id") !in listed && !db.passed(it.s("ends_at")) && db.passed(it.s("starts_at"))
        }.mapNotNull { ad ->
            val adMap = db.maps[ad.l("store_map_id")]?.takeIf { it.s("floor") == route.s("floor") } ?: return@mapNotNull null
            val g = Graph(adMap)
            if (ad.s("node") !in g.nodes || path.isEmpty()) return@mapNotNull null
            val x = g.x(ad.s("node")); val y = g.y(ad.s("node"))
            val near = path.indices.minBy { hypot(path[it].d("x") - x, path[it].d("y") - y) }
            val extra = 2 * hypot(path[near].d("x") - x, path[near].d("y") - y)
            if (extra > 40) return@mapNotNull null
            val offset = (1..near).sumOf { hypot(path[it].d("x") - path[it - 1].d("x"), path[it].d("y") - path[it - 1].d("y")) }
            val product = db.products.need(ad.l("product_id"), "Product")
            obj("id" to ad.l("id"), "product_id" to product.l("id"), "product_name" to product.s("name"), "brand" to product.s("brand"),
                "sponsor_name" to ad.s("sponsor_name"), "headline" to ad.s("headline"), "offer_text" to ad.s("offer_text"),
                "regular_price_cents" to ad.ln("regular_price_cents"), "promo_price_cents" to ad.ln("promo_price_cents"),
                "currency" to ad.s("currency"), "image_url" to product.s("canonical_image_url"), "store_map_id" to route.l("store_map_id"),
                "floor" to route.s("floor"), "map_x" to x, "map_y" to y, "extra_walk_m" to Math.round(extra * 10) / 10.0,
                "route_offset_m" to Math.round(offset * 10) / 10.0, "starts_at" to ad.s("starts_at"), "ends_at" to ad.s("ends_at"))
        }
        obj("route_id" to route.l("id"), "ads" to ads)
    }
    post("/routes/{route}/ads/{ad}/events") { c ->
        val route = c.ownRoute()
        c.db.ads.need(c.id("ad"), "Advertisement")
        val type = c.body.s("event_type")
        if (type !in setOf("impression", "click", "dismiss", "add", "add_to_list")) throw Fail(422, "invalid_event", "Unknown event type")
        obj("recorded" to c.db.adEvents.add("${route.l("id")}/${c.id("ad")}/$type"))
    }
}

private fun liveShare(c: Call): Obj {
    val share = c.db.shares[c.params["token"]] ?: throw Fail(404, "share_not_found", "This shared list is unavailable or expired")
    if (c.db.passed(share.s("expires_at")) || share.l("list_id") !in c.db.lists) throw Fail(410, "share_expired", "This shared list is unavailable or expired")
    return share
}

private fun preview(db: Db, share: Obj): Obj {
    val list = db.lists.need(share.l("list_id"), "Shopping list")
    return obj("list_name" to list.s("name"), "store_id" to list.l("store_id"), "store_name" to db.storeName(list.l("store_id")),
        "entries" to db.entriesOf(list.l("id")).map { obj("query_text" to it.s("query_text"), "quantity" to it.i("quantity"), "completed" to (it["completed_at"] != null)) },
        "expires_at" to share.s("expires_at"))
}
