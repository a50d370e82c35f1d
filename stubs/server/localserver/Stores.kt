// Stands in for the app's backend server (test scope): stores, store maps and their survey
// drafts, evidence and stills uploads, mapping telemetry, the product catalogue, sightings with
// photos, placements and their votes, and the media they serve back.
package localserver

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

private val surveyIdPattern = Regex("[A-Za-z0-9][A-Za-z0-9-]{0,95}")

fun Call.mapper(): Obj {
    val user = user()
    if (!user.b("is_mapper")) throw Fail(403, "mapper_forbidden", "This account is not a store mapper")
    return user
}

fun Db.approveMap(map: Obj): Obj {
    val previous = maps.values.filter { it.l("store_id") == map.l("store_id") && it.s("floor") == map.s("floor") && it.s("status") == "approved" }
    map["display_version"] = (previous.maxOfOrNull { it.i("display_version") } ?: 0) + 1
    map["status"] = "approved"; map["updated_at"] = ts()
    return map
}

private fun zipNames(bytes: ByteArray): Set<String>? = runCatching {
    ZipInputStream(ByteArrayInputStream(bytes)).use { z -> generateSequence { z.nextEntry }.map { it.name.substringAfterLast('/') }.toSet() }
}.getOrNull()?.takeIf { it.isNotEmpty() }

fun validGtin(code: String): Boolean {
    if (!code.all(Char::isDigit) || code.length !in setOf(8, 12, 13, 14)) return false
    val digits = code.map { it - '0' }
    val sum = digits.dropLast(1).reversed().withIndex().sumOf { (i, d) -> if (i % 2 == 0) d * 3 else d }
    return (10 - sum % 10) % 10 == digits.last()
}

fun Router.storeRoutes() {
    get("/stores") { c ->
        val q = c.q("q").orEmpty().trim().lowercase()
        c.db.stores.values.filter { s -> q.isEmpty() || listOf("name", "chain", "street", "city").any { q in s.s(it).lowercase() } }
            .map { obj("id" to it.l("id"), "name" to it.s("name"), "chain" to it.s("chain"), "street" to it.s("street"),
                "city" to it.s("city"), "region" to it.s("region"), "floors_count" to it.i("floors_count")) }
    }
    get("/stores/resolve") { c ->
        val lat = c.q("lat")?.toDoubleOrNull(); val lng = c.q("lng")?.toDoubleOrNull()
        if (lat == null || lng == null) throw Fail(422, "invalid_location", "lat and lng are required")
        val s = c.db.storeAt(lat, lng) ?: throw Fail(404, "store_not_found", "No store at this location")
        obj("id" to s.l("id"), "name" to s.s("name"), "chain" to s.s("chain"), "floors_count" to s.i("floors_count"))
    }
    post("/store-suggestions") { c ->
        if (c.body.s("name").isBlank()) throw Fail(422, "invalid_request", "Name the store")
        Created(c.db.suggestions.add(obj("name" to c.body.s("name").trim(), "lat" to c.body.d("lat"), "lng" to c.body.d("lng"),
            "note" to c.body.s("note"), "status" to "pending_review", "created_at" to c.db.ts())))
    }

    get("/stores/{store}/maps/latest") { c ->
        c.db.stores.need(c.id("store"), "Store")
        val floor = c.q("floor")?.takeIf { it.isNotBlank() } ?: "Ground"
        c.db.latestMap(c.id("store"), floor) ?: throw Fail(404, "map_not_found", "This Store has no approved map for $floor")
    }
    get("/stores/{store}/maps/{map}") { c ->
        c.db.maps[c.id("map")]?.takeIf { it.l("store_id") == c.id("store") && it.s("status") != "draft" } ?: notFound("Store map")
    }
    post("/stores/{store}/maps") { c ->
        c.userOrNull()
        c.db.stores.need(c.id("store"), "Store")
        val geometry = c.body.o("geometry") ?: throw Fail(422, "invalid_geometry", "geometry is required")
        if (geometry.objs("nodes").size < 2) throw Fail(422, "invalid_geometry", "A map needs at least two nodes")
        Created(c.db.maps.add(obj("display_version" to 0, "store_id" to c.id("store"), "floor" to c.body.s("floor").ifBlank { "Ground" },
            "capture_method" to c.body.s("capture_method").ifBlank { "pdr_manual" }, "geometry" to geometry, "status" to "pending_review",
            "survey_id" to "", "created_at" to c.db.ts(), "updated_at" to c.db.ts())))
    }

    put("/stores/{store}/map-drafts/{survey}") { c ->
        c.mapper()
        val draft = draftFor(c, create = true)!!
        if (draft.s("status") != "draft") conflict("draft_conflict", "This survey was already finalized")
        draft["floor"] = c.body.s("floor").ifBlank { draft.s("floor") }
        draft["capture_method"] = c.body.s("capture_method").ifBlank { "arcore_admin" }
        draft["geometry"] = c.body.o("geometry") ?: throw Fail(422, "invalid_geometry", "geometry is required")
        if (c.body.b("complete")) draft["status"] = "pending_review"
        draft["updated_at"] = c.db.ts()
        draft
    }
    post("/stores/{store}/map-drafts/{survey}/finalize") { c ->
        c.mapper()
        val draft = draftFor(c, create = false) ?: notFound("Draft")
        if (draft.s("status") != "draft") conflict("draft_conflict", "This survey was already finalized")
        val evidence = c.parts.firstOrNull { it.filename != null } ?: throw Fail(422, "invalid_evidence", "The evidence archive is missing")
        if (evidence.bytes.size > 256 * 1024 * 1024) throw Fail(413, "evidence_too_large", "The evidence archive is too large")
        if (zipNames(evidence.bytes)?.contains("manifest.json") != true) throw Fail(422, "invalid_evidence", "The evidence archive has no manifest.json")
        c.part("floor")?.takeIf { it.isNotBlank() }?.let { draft["floor"] = it }
        draft["_evidence"] = evidence.bytes
        draft["status"] = "pending_review"; draft["updated_at"] = c.db.ts()
        draft
    }
    post("/stores/{store}/surveys/{survey}/stills-upload") { c ->
        c.mapper()
        c.db.stores.need(c.id("store"), "Store")
        val key = randomToken()
        c.db.stillsSlots[key] = obj("store_id" to c.id("store"), "survey_id" to c.params["survey"], "expires_at" to c.db.ts(3600))
        obj("url" to "${c.db.base}/uploads/stills/$key", "method" to "PUT", "content_type" to "application/zip", "expires_in_seconds" to 3600)
    }
    put("/uploads/stills/{key}") { c ->
        val slot = c.db.stillsSlots[c.params["key"]] ?: notFound("Upload slot")
        if (c.db.passed(slot.s("expires_at"))) throw Fail(410, "slot_expired", "This upload slot has expired")
        if (slot["_bytes"] != null) conflict("already_uploaded", "These stills were already uploaded")
        if (zipNames(c.raw)?.contains("stills_index.jsonl") != true) throw Fail(422, "invalid_stills", "The stills archive has no stills_index.jsonl")
        slot["_bytes"] = c.raw
        obj("stored_bytes" to c.raw.size)
    }
    get("/mapping/observability-config") { c -> c.user(); c.db.observability }
    post("/stores/{store}/surveys/{survey}/mapping-events") { c ->
        c.user()
        val events = c.body.objs("events")
        val valid = events.filter { it.s("event_id").isNotBlank() && it.s("event_type").isNotBlank() }
        val inserted = valid.count { c.db.mappingEvents.add(it.s("event_id")) }
        obj("received" to events.size, "accepted" to valid.size, "inserted" to inserted)
    }

    get("/products/lookup") { c ->
        val gtin = c.q("gtin").orEmpty().trim()
        c.db.products.values.firstOrNull { it.s("gtin") == gtin } ?: throw Fail(404, "product_not_found", "Unknown product")
    }
    get("/stores/{store}/products/search") { c ->
        val storeId = c.db.stores.need(c.id("store"), "Store").l("id")
        val q = c.q("q").orEmpty()
        val products = c.db.products.values.map { p ->
            val pin = c.db.placementFor(p.l("id"), storeId)
            Triple(c.db.summary(p, pin), if (q.isBlank()) 1 else textScore(q, p), pin != null)
        }
        val survey = c.db.placements.values.filter { it.l("store_id") == storeId && it.s("survey_candidate_key").isNotEmpty() }.map {
            Triple(c.db.surveySummary(it), if (q.isBlank()) 1 else textScore(q, obj("name" to it.s("survey_label"))), true)
        }
        (products + survey).filter { it.second > 0 }.sortedWith(compareBy({ -it.second }, { !it.third }))
            .take(c.qLong("limit")?.toInt() ?: 20).map { it.first }
    }

    post("/sightings") { c ->
        val reporter = c.userOrNull()
        val image = c.parts.firstOrNull { it.name == "image" && it.filename != null } ?: throw Fail(422, "image_required", "Add a photo")
        val gtin = c.part("sku").orEmpty().trim()
        if (!validGtin(gtin)) throw Fail(422, "invalid_gtin", "That barcode is not a valid GTIN")
        val db = c.db
        val imageUrl = db.saveMedia(image.bytes, image.type)
        val product = db.products.values.firstOrNull { it.s("gtin") == gtin } ?: db.products.add(obj(
            "sku" to gtin, "gtin" to gtin, "name" to c.part("name")?.trim().orEmpty().ifBlank { "Item $gtin" }, "brand" to "",
            "category" to "", "canonical_image_url" to imageUrl))
        val map = c.part("store_map_id")?.toLongOrNull()?.let { db.maps[it] }
        val lat = c.part("lat")?.toDoubleOrNull(); val lng = c.part("lng")?.toDoubleOrNull()
        val mocked = c.part("mock_location") == "true"
        val storeId = map?.l("store_id") ?: if (lat != null && lng != null && !mocked) db.storeAt(lat, lng)?.l("id") else null
        val x = c.part("map_x")?.toDoubleOrNull(); val y = c.part("map_y")?.toDoubleOrNull()
        val node = c.part("map_node_id")?.takeIf { it.isNotBlank() }
            ?: if (map != null && x != null && y != null) Graph(map).nearest(x, y).orEmpty() else ""
        val sighting = db.sightings.add(db.sightingRecord(product, storeId, map, node, x.takeIf { map != null }, y.takeIf { map != null },
            c.part("price_cents")?.toLongOrNull(), reporter?.l("id"), c.part("sold_out") == "true", imageUrl).apply {
            put("currency", c.part("currency") ?: s("currency")); put("lat", lat); put("lng", lng)
            c.part("floor")?.let { put("floor", it) }
        })
        db.placeSighting(sighting)
        if (storeId != null) announceMatch(db, sighting, product, storeId)
        Created(sighting)
    }
    get("/me/sightings") { c ->
        val user = c.user()
        val huntId = c.qLong("hunt_id")
        // With a hunt: the shopper's sightings at the hunt's store, the ones they may submit to it.
        val huntStoreId = huntId?.let { c.db.hunts.need(it, "Hunt").l("store_id") }
        c.db.sightings.values.reversed().filter { it.ln("reported_by") == user.l("id") && (huntStoreId == null || it.ln("store_id") == huntStoreId) }
            .drop(c.qLong("offset")?.toInt() ?: 0).take(c.qLong("limit")?.toInt() ?: 50)
    }
    post("/placements/{id}/confirmations") { c ->
        val voter = c.userOrNull()
        val pin = c.db.placements.need(c.id("id"), "Placement")
        val present = c.body.req("present") as Boolean
        var relocated = false
        if (present) {
            pin["present_votes"] = pin.i("present_votes") + 1
            val x = c.body.dn("map_x_m"); val y = c.body.dn("map_y_m")
            if (x != null && y != null && Math.hypot(x - pin.d("x"), y - pin.d("y")) > 2.0) {
                val map = c.db.maps.need(pin.l("store_map_id"), "Store map")
                pin["x"] = x; pin["y"] = y
                pin["node_id"] = c.body.s("map_node_id").ifBlank { Graph(map).nearest(x, y).orEmpty() }
                relocated = true
            }
            if (pin.i("present_votes") >= pin.i("absent_votes")) pin["status"] = "confirmed"
        } else {
            pin["absent_votes"] = pin.i("absent_votes") + 1
            pin["status"] = "disputed"
        }
        @Suppress("UNCHECKED_CAST")
        val firstVote = voter != null && (pin["_voters"] as HashSet<Long>).add(voter.l("id"))
        val points = if (firstVote) 2 else 0
        c.db.addPoints(voter?.l("id"), points)
        obj("placement_id" to pin.l("id"), "present_votes" to pin.i("present_votes"), "absent_votes" to pin.i("absent_votes"),
            "points_awarded" to points, "relocated" to relocated)
    }
    get("/media/{id}") { c ->
        val (type, bytes) = c.db.media[c.params["id"]] ?: notFound("Image")
        Reply(200, bytes, type)
    }
}

private fun draftFor(c: Call, create: Boolean): Obj? {
    val survey = c.params.getValue("survey")
    if (!surveyIdPattern.matches(survey)) throw Fail(422, "invalid_survey_id", "Invalid survey id")
    c.db.stores.need(c.id("store"), "Store")
    val key = "${c.id("store")}/$survey"
    c.db.drafts[key]?.let { return c.db.maps[it.l("map_id")] }
    if (!create) return null
    val map = c.db.maps.add(obj("display_version" to 0, "store_id" to c.id("store"), "floor" to "Ground", "capture_method" to "arcore_admin",
        "geometry" to obj(), "status" to "draft", "survey_id" to survey, "created_at" to c.db.ts(), "updated_at" to c.db.ts()))
    c.db.drafts[key] = obj("map_id" to map.l("id"))
    return map
}

/** Tells other shoppers with an open entry for this product at this store that it was just seen. */
private fun announceMatch(db: Db, sighting: Obj, product: Obj, storeId: Long) {
    for (list in db.lists.values.filter { it.l("store_id") == storeId && it.s("status") == "active" && it.ln("_owner") != sighting.ln("reported_by") }) {
        val entry = db.entries.values.firstOrNull {
            it.l("shopping_list_id") == list.l("id") && it["completed_at"] == null &&
                (it.ln("selected_product_id") == product.l("id") || (it.ln("selected_product_id") == null && textScore(it.s("query_text"), product) >= 80))
        } ?: continue
        db.notify(list.l("_owner"), "new_list_match", "sighting", sighting.l("id"), obj(
            "shopping_list_id" to list.l("id"), "shopping_list_name" to list.s("name"), "store_id" to storeId,
            "query_text" to entry.s("query_text"), "product_name" to product.s("name")))
    }
}
