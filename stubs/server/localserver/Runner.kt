// Stands in for the app's backend server (test scope): the runner side of fulfillment — runner
// profile and shift presence, dispatch of paid orders into pick batches offered to checked-in
// runners, accepting, starting, scanning, marking unavailable, finishing (manifests) and the
// verified handoff to the shopper.
package localserver

import kotlin.math.roundToLong

private const val HEARTBEAT_SECONDS = 120L
private const val OFFER_SECONDS = 300L
private const val ACCEPTED_SECONDS = 900L

private fun Call.runner(): Obj {
    val user = user()
    return db.runners[user.l("id")]?.takeIf { user.b("is_runner") } ?: throw Fail(403, "runner_required", "This account is not a runner")
}

private fun Db.freshPresence(runner: Obj): Obj? = runner.o("presence")?.also {
    if (it.s("status") == "checked_in" && passed(it.s("heartbeat_expires_at"))) {
        it["status"] = "expired"; it["available"] = false; it["version"] = it.i("version") + 1
    }
}

fun Db.batchView(batch: Obj): Obj = (copyOf(batch) as Obj).apply {
    put("orders", batch.longs("_order_ids").mapNotNull { orders[it] }.map { o ->
        val j = o.o("journey")
        obj("order_id" to o.l("id"), "order_reference" to o.s("order_reference"), "order_version" to o.i("version"), "status" to o.s("status"),
            "bag_count" to o.i("bag_count"), "eta_band_min_seconds" to j?.get("eta_band_min_seconds"),
            "eta_band_max_seconds" to j?.get("eta_band_max_seconds"), "journey_state" to j?.s("state").orEmpty())
    })
}

/** Offers that were not accepted in time lapse, and their orders wait for the next runner. */
private fun Db.expireLeases() {
    for (b in batches.values.filter { it.s("status") in setOf("offered", "accepted") && passed(it.s("lease_expires_at")) }) {
        b["status"] = "expired"; b["version"] = b.i("version") + 1
        b.longs("_order_ids").mapNotNull { orders[it] }.filter { it.s("status") in setOf("released", "assigned") }
            .forEach { setStatus(it, "committed", "system", obj("batch_id" to b.l("id"))) }
    }
}

/** Paid orders go, oldest first and up to the runner's capacity, to a free checked-in runner at their store. */
fun Db.dispatch() {
    expireLeases()
    for ((userId, runner) in runners) {
        val presence = freshPresence(runner)?.takeIf { it.s("status") == "checked_in" && it.b("available") } ?: continue
        if (batches.values.any { it.ln("_runner") == userId && it.s("status") in setOf("offered", "accepted", "active") }) continue
        val storeId = presence.l("store_id")
        val waiting = orders.values.filter { it.s("status") == "committed" && it.l("store_id") == storeId }.take(presence.i("capacity").coerceIn(1, 2))
        val map = latestMap(storeId, "Ground") ?: maps.values.lastOrNull { it.l("store_id") == storeId && it.s("status") == "approved" }
        if (waiting.isEmpty() || map == null) continue
        offerBatch(userId, map, waiting)
    }
}

private fun Db.offerBatch(runnerId: Long, map: Obj, picked: List<Obj>) {
    val g = Graph(map)
    val start = g.start() ?: return
    val handoff = g.ofKind("checkout") ?: start
    val storeId = map.l("store_id")
    fun nodeOf(productId: Long?): String {
        val pin = productId?.let { placementFor(it, storeId, map.s("floor")) } ?: return handoff
        return pin.s("node_id").takeIf { pin.l("store_map_id") == map.l("id") && it in g.nodes } ?: g.nearest(pin.d("x"), pin.d("y")) ?: handoff
    }
    val bags = mutableListOf<Obj>(); val items = mutableListOf<Obj>()
    picked.forEachIndexed { index, order ->
        val letter = 'A' + index
        for (number in order.objs("items").map { it.i("bag_number") }.distinct().sorted()) {
            val inBag = order.objs("items").filter { it.i("bag_number") == number }
            bags += obj("order_id" to order.l("id"), "number" to number, "label" to "$letter$number", "temperature_zone" to "ambient",
                "planned_units" to inBag.sumOf { it.i("bag_units") }, "item_count" to inBag.size)
        }
        for (item in order.objs("items")) {
            val product = products[item.ln("requested_product_id")]
            val replacements = if (item.s("replacement_policy") == "ranked_products") item.longs("approved_replacement_product_ids").mapNotNull { products[it] } else emptyList()
            items += obj("id" to nextId(), "version" to 1, "order_id" to order.l("id"), "order_item_id" to item.l("id"),
                "bag_number" to item.i("bag_number"), "bag_label" to "$letter${item.i("bag_number")}", "planned_bag_units" to item.i("bag_units"),
                "product_id" to product?.l("id"), "product_name" to (product?.s("name") ?: item.s("query_text")),
                "accepted_gtins" to listOfNotNull(product?.s("gtin")),
                "replacement_candidates" to replacements.map { r ->
                    obj("product_id" to r.l("id"), "product_name" to r.s("name"), "gtin" to r.s("gtin"), "map_node_id" to nodeOf(r.l("id")),
                        "estimated_unit_price_cents" to priceOf(r.l("id"), storeId))
                },
                "map_node_id" to nodeOf(product?.l("id")), "position" to 0, "status" to "pending", "target_quantity" to item.d("target_quantity"),
                "unit_type" to item.s("unit_type"), "estimated_unit_price_cents" to item.ln("_estimate"),
                "maximum_unit_price_cents" to item.ln("maximum_unit_price_cents"), "maximum_line_total_cents" to item.ln("maximum_line_total_cents"),
                "hard_constraints" to item["hard_constraints"], "quality_rules" to item["quality_rules"])
        }
    }
    val (order, path) = g.tour(start, items.map { it.s("map_node_id") }, handoff)
    order.forEachIndexed { position, i -> items[i]["position"] = position }
    items.sortBy { it.i("position") }
    batches.add(obj("version" to 1, "status" to "offered", "store_id" to storeId, "store_name" to storeName(storeId),
        "store_map_id" to map.l("id"), "floor" to map.s("floor"), "start_node_id" to start, "handoff_node_id" to handoff,
        "path_points" to path.map(g::point), "lease_expires_at" to ts(OFFER_SECONDS), "bags" to bags, "items" to items,
        "created_at" to ts(), "updated_at" to ts(), "_runner" to runnerId, "_order_ids" to picked.map { it.l("id") }))
    picked.forEach { setStatus(it, "released", "system") }
}

private fun Call.batch(runner: Obj): Obj {
    db.expireLeases()
    return db.batches[id("batch")]?.takeIf { it.ln("_runner") == runner.l("user_id") } ?: notFound("Batch")
}

private fun Db.touchBatch(batch: Obj) { batch["version"] = batch.i("version") + 1; batch["updated_at"] = ts() }

private fun Call.batchCommand(from: String, to: String, orderStatus: String?, lease: Long?): Obj {
    val batch = batch(runner())
    checkVersion(batch.i("version"), body.ln("expected_version")?.toInt(), "batch")
    if (batch.s("status") == "expired") conflict("batch_expired", "This offer has expired")
    if (batch.s("status") != from) conflict("batch_state", "This batch is ${batch.s("status")}")
    batch["status"] = to
    batch["lease_expires_at"] = lease?.let { db.ts(it) } ?: ""
    orderStatus?.let { s -> batch.longs("_order_ids").mapNotNull { db.orders[it] }.forEach { db.setStatus(it, s, "runner") } }
    db.touchBatch(batch)
    return db.batchView(batch)
}

/** The item a scan or an unavailable report is about, checked against both versions. */
private fun Call.pendingItem(batch: Obj): Obj {
    checkVersion(batch.i("version"), body.ln("expected_batch_version")?.toInt(), "batch")
    if (batch.s("status") != "active") conflict("batch_state", "Start the batch first")
    val item = batch.objs("items").firstOrNull { it.l("id") == id("item") } ?: notFound("Item")
    checkVersion(item.i("version"), body.ln("expected_item_version")?.toInt(), "item")
    if (item.s("status") !in setOf("pending", "in_progress")) conflict("item_done", "This item was already handled")
    return item
}

private fun Db.settleItem(batch: Obj, item: Obj, status: String) {
    item["status"] = status; item["version"] = item.i("version") + 1
    orders[item.l("order_id")]?.let { order ->
        order.objs("items").firstOrNull { it.l("id") == item.l("order_item_id") }?.let { it["status"] = status; it["version"] = it.i("version") + 1 }
        bump(order, "item_$status", "runner", obj("order_item_id" to item.l("order_item_id")))
    }
    touchBatch(batch)
}

private fun Db.manifestFor(order: Obj, items: List<Obj>): Obj {
    val lines = items.map { bi ->
        val p = bi.o("_picked")
        obj("id" to nextId(), "order_item_id" to bi.l("order_item_id"), "product_id" to (p?.ln("product_id") ?: bi.ln("product_id")),
            "product_name" to (p?.s("product_name") ?: bi.s("product_name")), "gtin" to p?.s("gtin").orEmpty(),
            "quantity" to (p?.d("quantity") ?: 0.0), "unit_type" to bi.s("unit_type"), "unit_price_cents" to p?.ln("unit_price_cents"),
            "line_total_cents" to (p?.l("line_total_cents") ?: 0L), "fulfillment_result" to bi.s("status"), "bag_number" to bi.i("bag_number"))
    }
    val subtotal = lines.sumOf { it.l("line_total_cents") }
    val tax = subtotal * (stores[order.l("store_id")]?.l("tax_bps") ?: 0L) / 10_000
    val version = (order.o("manifest")?.i("version") ?: 0) + 1
    return obj("id" to nextId(), "order_id" to order.l("id"), "version" to version,
        "hash" to sha256("${order.l("id")}|$version|${toJson(lines)}|$subtotal|$tax".toByteArray()), "status" to "ready", "items" to lines,
        "subtotal_cents" to subtotal, "tax_cents" to tax, "total_cents" to subtotal + tax, "currency" to "USD",
        "bag_count" to order.i("bag_count"), "created_at" to ts(), "confirmed_at" to null)
}

fun Router.runnerRoutes() {
    get("/runner/profile") { c -> c.runner().also { c.db.freshPresence(it) } }
    post("/runner/presence") { c ->
        val runner = c.runner()
        val db = c.db
        val b = c.body
        val current = db.freshPresence(runner)
        checkVersion(current?.i("version") ?: 0, b.ln("expected_version")?.toInt(), "presence")
        val storeId = b.l("store_id")
        val capacity = b.i("capacity")
        if (capacity !in 1..2) throw Fail(422, "invalid_capacity", "Capacity is 1 or 2")
        val presence = current ?: obj("id" to db.nextId(), "version" to 0).also { runner["presence"] = it }
        when (b.s("action")) {
            "check_in" -> if (runner.objs("memberships").none { it.l("store_id") == storeId && it.s("status") == "active" })
                throw Fail(403, "store_membership_required", "You are not a runner at this store")
            "heartbeat" -> if (current?.s("status") != "checked_in" || current.l("store_id") != storeId)
                conflict("presence_not_open", "No open shift at this store")
            "check_out" -> Unit
            else -> throw Fail(422, "invalid_action", "Unknown presence action")
        }
        val checkingOut = b.s("action") == "check_out"
        presence.putAll(obj("store_id" to storeId, "status" to if (checkingOut) "checked_out" else "checked_in",
            "available" to (!checkingOut && b.b("available")), "capacity" to capacity,
            "heartbeat_expires_at" to if (checkingOut) "" else db.ts(HEARTBEAT_SECONDS), "updated_at" to db.ts(),
            "version" to presence.i("version") + 1))
        runner["version"] = runner.i("version") + 1
        db.dispatch()
        presence
    }
    get("/runner/batches") { c ->
        val runner = c.runner()
        c.db.dispatch()
        c.db.batches.values.filter { it.ln("_runner") == runner.l("user_id") && it.s("status") !in setOf("expired", "cancelled") }.map(c.db::batchView)
    }
    get("/runner/batches/{batch}") { c -> c.db.batchView(c.batch(c.runner())) }
    post("/runner/batches/{batch}/accept") { c -> c.batchCommand("offered", "accepted", "assigned", ACCEPTED_SECONDS) }
    post("/runner/batches/{batch}/start") { c -> c.batchCommand("accepted", "active", "picking", null) }
    post("/runner/batches/{batch}/finish") { c ->
        val db = c.db
        val batch = c.batch(c.runner())
        checkVersion(batch.i("version"), c.body.ln("expected_version")?.toInt(), "batch")
        if (batch.s("status") != "active") conflict("batch_state", "This batch is ${batch.s("status")}")
        if (batch.objs("items").any { it.s("status") in setOf("pending", "in_progress") }) conflict("items_pending", "Pick or mark every item first")
        val open = batch.longs("_order_ids").mapNotNull { db.orders[it] }
        if (open.none { it.s("status") == "picking" }) conflict("batch_finished", "Manifests were already created")
        for (order in open.filter { it.s("status") == "picking" }) {
            order["manifest"] = db.manifestFor(order, batch.objs("items").filter { it.l("order_id") == order.l("id") })
            db.setStatus(order, "manifest_ready", "runner", obj("manifest_id" to order.o("manifest")!!.l("id")))
        }
        db.touchBatch(batch)
        db.batchView(batch)
    }
    post("/runner/batches/{batch}/items/{item}/scan") { c ->
        val db = c.db
        val b = c.body
        val batch = c.batch(c.runner())
        val item = c.pendingItem(batch)
        val gtin = b.s("product_gtin").trim()
        val replacement = item.objs("replacement_candidates").firstOrNull { it.s("gtin") == gtin }
        val product = when {
            gtin in item["accepted_gtins"] as List<*> -> db.products[item.ln("product_id")]
            replacement != null -> db.products[replacement.l("product_id")]
            else -> null
        } ?: throw Fail(422, "gtin_not_accepted", "This barcode is not the requested product or an approved replacement")
        val quantity = b.d("actual_quantity")
        val orderItem = db.orders[item.l("order_id")]?.objs("items")?.firstOrNull { it.l("id") == item.l("order_item_id") } ?: obj()
        if (quantity <= 0 || quantity < orderItem.d("minimum_quantity")) throw Fail(422, "quantity_below_minimum", "Fewer than the shopper's minimum")
        if (quantity > maxOf(orderItem.d("maximum_quantity_or_weight"), item.d("target_quantity"))) throw Fail(422, "quantity_above_maximum", "More than the shopper asked for")
        val unit = b.ln("unit_price_cents") ?: replacement?.ln("estimated_unit_price_cents") ?: item.ln("estimated_unit_price_cents")
        val line = unit?.let { (it * quantity).roundToLong() }
        if (unit != null && (item.ln("maximum_unit_price_cents")?.let { unit > it } == true || item.ln("maximum_line_total_cents")?.let { line!! > it } == true))
            throw Fail(422, "price_exceeded", "The price is above the shopper's maximum")
        if (item.o("quality_rules")?.get("reject_damaged") == true && b.o("quality_result")?.get("damaged") == true)
            throw Fail(422, "quality_failed", "The shopper does not accept damaged items")
        item["_picked"] = obj("product_id" to product.l("id"), "product_name" to product.s("name"), "gtin" to gtin, "quantity" to quantity,
            "unit_price_cents" to unit, "line_total_cents" to (line ?: 0L))
        db.settleItem(batch, item, if (replacement != null) "replaced" else "picked")
        obj("batch" to db.batchView(batch), "bag_instruction" to "Put it in bag ${item.s("bag_label")}")
    }
    post("/runner/batches/{batch}/items/{item}/unavailable") { c ->
        val batch = c.batch(c.runner())
        val item = c.pendingItem(batch)
        item["_reason"] = c.body.s("reason").trim().ifBlank { throw Fail(422, "invalid_reason", "Choose an unavailable reason") }
        c.db.settleItem(batch, item, "unavailable")
        obj("batch" to c.db.batchView(batch), "bag_instruction" to "")
    }
    post("/runner/orders/{order}/handoff") { c ->
        val runner = c.runner()
        val db = c.db
        val batch = db.batches.values.firstOrNull { it.ln("_runner") == runner.l("user_id") && c.id("order") in it.longs("_order_ids") } ?: notFound("Order")
        val order = db.orders.need(c.id("order"), "Order")
        checkVersion(order.i("version"), c.body.ln("expected_order_version")?.toInt(), "order")
        if (order.s("status") != "handoff_ready") conflict("handoff_not_ready", "The shopper has not opened the handoff yet")
        val live = order.o("_handoff")?.takeIf { !db.passed(it.s("expires_at")) }
        if (live == null || live.s("code") != c.body.s("code").trim()) throw Fail(422, "invalid_handoff_code", "That handoff code is not valid")
        order.remove("_handoff")
        db.setStatus(order, "completed", "runner")
        if (batch.longs("_order_ids").mapNotNull { db.orders[it] }.all { it.s("status") in terminalOrderStatuses }) {
            batch["status"] = "completed"; db.touchBatch(batch)
        }
        obj("order_id" to order.l("id"), "order_version" to order.i("version"), "status" to order.s("status"))
    }
}
