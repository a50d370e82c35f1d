// Stands in for the app's backend server (test scope): in-store fulfillment for shoppers —
// item policies and quotes, orders and their versions, the commitment fee checkout (paid at the
// local payment page /provider/checkout/{orderId}), the shopper's journey, manifest decisions and
// handoff codes.
package localserver

import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Runs in-store fulfillment orders on the in-memory Db: a quote checks and prices each draft line,
 * and an order can be made only from an unused, unexpired, valid quote whose hash and drafts still
 * match. Afterwards the order moves through statuses via setStatus, and each change raises its
 * version and appends an audit event. Order routes load through ownOrder, which checks the owner
 * and lets freshen expire unpaid orders first, and most of them compare the client's expected
 * version so a stale client gets version_conflict. Paying on the local checkout page commits the
 * order and calls dispatch; manifest confirm or reject and the handoff code then each need
 * particular statuses.
 */
private const val BAG_UNITS = 10
/**
 * A quote expires this many minutes after it is made; like the other offsets here it is passed to
 * ts in seconds.
 */
private const val QUOTE_MINUTES = 15L
/**
 * The payment window is stored on the order as _pay_by; freshen expires a fee_pending order once
 * it passes, and the checkout's expires_at reuses it.
 */
private const val PAY_MINUTES = 30L
/**
 * In this file, journey updates on an order in any of these statuses are refused with 410.
 */
val terminalOrderStatuses = setOf("cancelled", "no_show", "expired", "exception", "completed")

/**
 * The newest sighting's price at that store wins, and the product's _price_cents is the fallback;
 * with neither the result is null, the quote line has no estimate and lineCheck skips both price
 * caps.
 */
fun Db.priceOf(productId: Long, storeId: Long): Long? =
    latestSighting(productId, storeId)?.ln("price_cents") ?: products[productId]?.ln("_price_cents")

/** Records a change to an order: a new version, a timestamp and an audit event. */
fun Db.bump(order: Obj, event: String, actor: String, payload: Obj = obj()) {
    // Orders are created at version 0, so the order_created bump makes the first version the
    // client sees 1.
    order["version"] = order.i("version") + 1
    order["updated_at"] = ts()
    order.objs("events") += obj("id" to nextId(), "event_type" to event, "actor_type" to actor, "payload" to payload, "created_at" to ts())
}

/**
 * The new status name doubles as the audit event type.
 */
fun Db.setStatus(order: Obj, status: String, actor: String, payload: Obj = obj()) {
    order["status"] = status
    bump(order, status, actor, payload)
}

/** An unpaid order expires when its payment window passes. */
fun Db.freshen(order: Obj): Obj {
    // Expiry is lazy: it happens only when an order passes through freshen (ownOrder, the order
    // list, the checkout page), so an order nobody reads stays fee_pending past _pay_by.
    if (order.s("status") == "fee_pending" && passed(order.s("_pay_by"))) setStatus(order, "expired", "system")
    return order
}

/**
 * Another user's order gets the same not-found reply as a missing one.
 */
private fun Call.ownOrder(): Obj {
    val user = user()
    return db.freshen(db.orders[id("order")]?.takeIf { it.l("_owner") == user.l("id") } ?: notFound("Order"))
}

/**
 * A missing expected value is null and never equals the actual version, so it conflicts as well;
 * an order at version 3 with expected 2 gives version_conflict.
 */
fun checkVersion(actual: Int, expected: Int?, what: String) {
    if (expected != actual) conflict("version_conflict", "This $what changed; reload and try again")
}

/**
 * The manifest id, version and hash in the body must all match the current manifest; one
 * difference means the shopper reviewed an older one.
 */
private fun Call.currentManifest(order: Obj): Obj {
    val m = order.o("manifest") ?: conflict("manifest_missing", "This order has no manifest yet")
    if (m.l("id") != body.ln("manifest_id") || m.i("version") != body.i("manifest_version") || m.s("hash") != body.s("manifest_hash"))
        conflict("manifest_changed", "The manifest changed; review it again")
    return m
}

/**
 * Gives the code and message of the first rule the draft breaks, or two empty strings when it
 * passes, so the order of the branches decides which error a line shows. For example a target of 2
 * with a minimum of 1 and allow_partial false gives invalid_minimum.
 */
private fun lineCheck(db: Db, d: Obj, list: Obj): Pair<String, String> {
    val entry = db.entries[d.l("source_entry_id")]?.takeIf { it.l("shopping_list_id") == list.l("id") }
    val product = d.ln("requested_product_id")?.let { db.products[it] }
    val target = d.d("target_quantity")
    val approved = d.longs("approved_replacement_product_ids")
    val price = product?.let { db.priceOf(it.l("id"), list.l("store_id")) }
    return when {
        entry == null -> "entry_not_found" to "This item is no longer on the list"
        product == null -> "product_required" to "Choose an exact product"
        target < 0.01 -> "invalid_quantity" to "The quantity must be at least 0.01"
        d.d("minimum_quantity") > target -> "invalid_minimum" to "The minimum cannot exceed the quantity"
        !d.b("allow_partial") && d.d("minimum_quantity") != target -> "invalid_minimum" to "Without partial fulfillment the minimum is the quantity"
        d.s("replacement_policy") !in setOf("exact_only", "ranked_products") -> "invalid_replacement_policy" to "Unknown replacement policy"
        d.s("replacement_policy") == "ranked_products" && approved.isEmpty() -> "replacement_required" to "Rank at least one approved replacement"
        approved.any { it !in db.products } -> "replacement_not_found" to "An approved replacement is unknown"
        price != null && d.ln("maximum_unit_price_cents")?.let { price > it } == true -> "price_cap_below_estimate" to "The estimated price is above your maximum"
        // The line total is rounded before the cap compare: 250 cents a unit times 1.5 is 375,
        // which is above a 300 cent maximum and so fails.
        price != null && d.ln("maximum_line_total_cents")?.let { (price * target).roundToLong() > it } == true ->
            "price_cap_below_estimate" to "The estimated total is above your maximum"
        else -> "" to ""
    }
}

private fun Db.quote(list: Obj, drafts: List<Obj>, owner: Long): Obj {
    val storeId = list.l("store_id")
    var units = 0
    val lines = drafts.map { d ->
        val (code, message) = lineCheck(this, d, list)
        val product = d.ln("requested_product_id")?.let { products[it] }
        val price = product?.let { priceOf(it.l("id"), storeId) }
        // A valid line goes in bag 1 + (units before it) / 10 using integer division, then adds
        // its quantity rounded up. Quantities 4, 7 and 2.5 give bags 1, 1 and 2, with units
        // reaching 4, 11 and 14; an invalid line gets bag 0 and adds nothing.
        val bag = if (code.isEmpty()) 1 + units / BAG_UNITS else 0
        if (code.isEmpty()) units += ceil(d.d("target_quantity")).toInt()
        obj("source_entry_id" to d.l("source_entry_id"), "valid" to code.isEmpty(), "code" to code, "message" to message,
            "resolved_product_id" to product?.l("id"), "resolved_product_name" to product?.s("name").orEmpty(),
            "estimated_unit_price_cents" to price, "estimated_line_total_cents" to price?.let { (it * d.d("target_quantity")).roundToLong() },
            "bag_number" to bag)
    }
    // The quote is valid only with at least one line and no failing line, while the subtotal sums
    // the valid lines alone.
    val valid = lines.isNotEmpty() && lines.all { it.b("valid") }
    val subtotal = lines.filter { it.b("valid") }.sumOf { it.l("estimated_line_total_cents") }
    val p = feePolicy
    // Fixed mode charges fixed_cents. Otherwise the fee is basis points of the subtotal with
    // integer division, clamped to the policy range: 12,345 cents at 500 bps is 617, and with a
    // 500 cent maximum the fee is 500.
    val fee = if (p.s("mode") == "fixed") p.l("fixed_cents")
    else (subtotal * p.l("percentage_bps") / 10_000).coerceIn(p.l("minimum_fee_cents"), p.l("maximum_fee_cents"))
    val expires = ts(QUOTE_MINUTES * 60)
    // The drafts hash is checked again when the order is created, so the order must send the same
    // items in the same JSON form; the quote hash also ties in the list, subtotal, fee and expiry.
    val draftsHash = sha256(toJson(drafts).toString().toByteArray())
    val hash = sha256("${list.l("id")}|$draftsHash|$subtotal|$fee|$expires".toByteArray())
    val feeQuote = obj("id" to nextId(), "version" to 1, "mode" to p.s("mode"), "policy_id" to p.ln("id"), "policy_version" to p.i("version"),
        "estimated_subtotal_cents" to subtotal, "fixed_cents" to p.ln("fixed_cents"), "percentage_bps" to p["percentage_bps"],
        "minimum_fee_cents" to p.ln("minimum_fee_cents"), "maximum_fee_cents" to p.ln("maximum_fee_cents"), "fee_cents" to fee,
        "currency" to p.s("currency"), "refund_terms" to p.s("refund_terms"), "quote_hash" to hash, "expires_at" to expires)
    // Pick time is 120 seconds plus 45 for each line (3 lines give 255), and bag_count is units
    // divided by 10 rounded up (14 units give 2 bags).
    return quotes.add(obj("version" to 1, "shopping_list_id" to list.l("id"), "store_id" to storeId, "store_name" to storeName(storeId),
        "rule_schema_version" to 1, "valid" to valid, "items" to lines, "estimated_subtotal_cents" to subtotal,
        "p90_pick_seconds" to 120 + 45 * lines.size, "bag_count" to (if (units == 0) 0 else 1 + (units - 1) / BAG_UNITS),
        "fee_quote" to feeQuote, "quote_hash" to hash, "expires_at" to expires, "_owner" to owner, "_drafts" to draftsHash))
}

fun Router.fulfillmentRoutes() {
    post("/fulfillment-orders/quote") { c ->
        val user = c.user()
        // A list owned by someone else is reported as not found, the same as a missing one.
        val list = c.db.lists[c.body.ln("shopping_list_id")]?.takeIf { it.ln("_owner") == user.l("id") } ?: notFound("Shopping list")
        val drafts = c.body.objs("items").ifEmpty { throw Fail(422, "items_required", "Add at least one item") }
        c.db.quote(list, drafts, user.l("id"))
    }
    post("/fulfillment-orders") { c ->
        val user = c.user()
        val db = c.db
        val b = c.body
        // An unknown quote, or another user's, is a quote_mismatch conflict rather than not found.
        val quote = db.quotes[b.ln("quote_id")]?.takeIf { it.l("_owner") == user.l("id") } ?: conflict("quote_mismatch", "This quote is unknown")
        if (quote.i("version") != b.i("quote_version") || quote.s("quote_hash") != b.s("quote_hash") || quote.l("shopping_list_id") != b.l("shopping_list_id") ||
            quote.s("_drafts") != sha256(toJson(b.objs("items")).toString().toByteArray())) conflict("quote_mismatch", "The order no longer matches its quote; get a new quote")
        if (db.passed(quote.s("expires_at"))) conflict("quote_expired", "This quote expired; get a new quote")
        if (!quote.b("valid")) conflict("quote_invalid", "This quote has items that need changes")
        if (quote.b("_used")) conflict("quote_used", "This quote was already used")
        // The quote is marked used before the order is built, so each quote yields at most one
        // order.
        quote["_used"] = true
        val list = db.lists.need(quote.l("shopping_list_id"), "Shopping list")
        val lines = quote.objs("items").associateBy { it.l("source_entry_id") }
        // Because the drafts hash matched, every submitted source entry has a line in the quote,
        // which getValue relies on.
        val items = b.objs("items").map { d ->
            val line = lines.getValue(d.l("source_entry_id"))
            (copyOf(d) as Obj).apply {
                put("id", db.nextId()); put("version", 1); put("requested_product_name", line.s("resolved_product_name"))
                // bag_units is the quantity rounded up: 2.5 gives 3.
                put("bag_number", line.i("bag_number")); put("bag_units", ceil(d.d("target_quantity")).toInt()); put("status", "pending")
                put("_estimate", line.ln("estimated_unit_price_cents"))
            }
        }
        val order = db.orders.add(obj("version" to 0, "status" to "fee_pending", "shopping_list_id" to list.l("id"),
            "store_id" to list.l("store_id"), "store_name" to db.storeName(list.l("store_id")), "list_name" to list.s("name"),
            "rule_schema_version" to b.i("rule_schema_version"), "items" to items, "fee_quote" to copyOf(quote.o("fee_quote")),
            "commitment_checkout" to null, "journey" to obj("id" to db.nextId(), "version" to 1, "state" to "not_en_route",
                "eta_band_min_seconds" to null, "eta_band_max_seconds" to null, "recommended_update_seconds" to 60, "updated_at" to db.ts()),
            "p90_pick_seconds" to quote.i("p90_pick_seconds"), "order_reference" to "", "bag_count" to quote.i("bag_count"),
            "manifest" to null, "events" to mutableListOf<Obj>(), "created_at" to db.ts(), "updated_at" to db.ts(),
            "_owner" to user.l("id"), "_pay_by" to db.ts(PAY_MINUTES * 60)))
        // The reference is the order id padded to five digits: id 42 gives TH-00042.
        order["order_reference"] = "TH-%05d".format(order.l("id"))
        db.bump(order, "order_created", "shopper", obj("quote_id" to quote.l("id")))
        order
    }
    get("/fulfillment-orders") { c ->
        val user = c.user()
        // The orders are listed in reverse of the collection's order, and each is freshened, so
        // expired ones show as expired.
        c.db.orders.values.filter { it.l("_owner") == user.l("id") }.reversed().map(c.db::freshen)
    }
    get("/fulfillment-orders/{order}") { c -> c.ownOrder() }
    // Checkout can be made again while fee_pending, replacing the earlier one; external_reference
    // includes the order version, so each new checkout has a new reference.
    post("/fulfillment-orders/{order}/commitment-checkout") { c ->
        val order = c.ownOrder()
        checkVersion(order.i("version"), c.body.ln("expected_version")?.toInt(), "order")
        if (order.s("status") == "expired") conflict("order_expired", "This Runner request expired because payment was not completed in time.")
        if (order.s("status") != "fee_pending") conflict("order_not_payable", "Checkout is no longer available for this Runner request.")
        val fee = order.o("fee_quote")!!
        val checkout = obj("provider" to "local_pay", "checkout_url" to "${c.db.base}/provider/checkout/${order.l("id")}", "app_link" to "",
            "expires_at" to order.s("_pay_by"), "amount_cents" to fee.l("fee_cents"), "currency" to fee.s("currency"), "status" to "pending",
            "external_reference" to "chk_${order.l("id")}_${order.i("version")}", "fee_quote_id" to fee.l("id"),
            "manifest_id" to null, "manifest_version" to null, "manifest_hash" to "")
        order["commitment_checkout"] = checkout
        c.db.bump(order, "commitment_checkout_created", "shopper")
        checkout
    }
    get("/provider/checkout/{order}") { c ->
        val db = c.db
        // Reached by order id alone. Once the checkout is paid, a later visit only shows the
        // receipt again, with no second status change.
        val order = db.freshen(db.orders.need(c.id("order"), "Order"))
        val checkout = order.o("commitment_checkout") ?: notFound("Checkout")
        if (checkout.s("status") != "paid") {
            if (order.s("status") != "fee_pending") conflict("order_not_payable", "This checkout is no longer payable")
            checkout["status"] = "paid"
            db.setStatus(order, "committed", "provider", obj("amount_cents" to checkout.l("amount_cents")))
            db.dispatch()
        }
        Reply(200, "<html><body><p>Payment received for ${order.s("order_reference")}.</p></body></html>".toByteArray(), "text/html; charset=utf-8")
    }
    post("/fulfillment-orders/{order}/cancel") { c ->
        val order = c.ownOrder()
        val db = c.db
        checkVersion(order.i("version"), c.body.ln("expected_version")?.toInt(), "order")
        // Only orders not yet past assignment can be cancelled.
        if (order.s("status") !in setOf("fee_pending", "committed", "released", "assigned"))
            conflict("order_not_cancellable", "This order can no longer be cancelled")
        // The order is taken out of the first offered or accepted batch that holds it, along with
        // its items and bags; a batch left with no orders becomes cancelled, and the batch version
        // rises either way.
        db.batches.values.firstOrNull { order.l("id") in it.longs("_order_ids") && it.s("status") in setOf("offered", "accepted") }?.let { batch ->
            batch["_order_ids"] = batch.longs("_order_ids") - order.l("id")
            batch.objs("items").removeIf { it.l("order_id") == order.l("id") }
            batch.objs("bags").removeIf { it.l("order_id") == order.l("id") }
            if (batch.longs("_order_ids").isEmpty()) batch["status"] = "cancelled"
            batch["version"] = batch.i("version") + 1
        }
        // Only a checkout that was paid turns refunded; the cancel event carries the quote's
        // refund terms.
        order.o("commitment_checkout")?.takeIf { it.s("status") == "paid" }?.put("status", "refunded")
        db.setStatus(order, "cancelled", "shopper", obj("refund_terms" to order.o("fee_quote")?.s("refund_terms")))
        order
    }
    post("/fulfillment-orders/{order}/journey") { c ->
        val order = c.ownOrder()
        val db = c.db
        val b = c.body
        if (order.s("status") in terminalOrderStatuses) throw Fail(410, "journey_closed", "This order is closed")
        val journey = order.o("journey")!!
        checkVersion(order.i("version"), b.ln("expected_order_version")?.toInt(), "order")
        // The journey version is checked only when the client sends one; the order version always
        // is.
        b.ln("expected_journey_version")?.let { checkVersion(journey.i("version"), it.toInt(), "journey") }
        val store = db.stores.need(order.l("store_id"), "Store")
        val lat = b.dn("latitude"); val lng = b.dn("longitude")
        // Distance is worked out only from a fix that has both coordinates and is not mocked;
        // otherwise update falls back to en_route and the ETA is null.
        val distance = if (lat != null && lng != null && !b.b("is_mock")) metersBetween(lat, lng, store.d("lat"), store.d("lng")) else null
        // start keeps a state that is already en_route, approaching or arrived. update never
        // leaves arrived and calls anything under 300 m approaching.
        val state = when (b.s("action")) {
            "start" -> if (journey.s("state") in setOf("en_route", "approaching", "arrived")) journey.s("state") else "en_route"
            "update" -> when {
                journey.s("state") == "arrived" -> "arrived"
                distance != null && distance < 300 -> "approaching"
                else -> "en_route"
            }
            "arrive" -> "arrived"
            "stop" -> "stopped"
            else -> throw Fail(422, "invalid_action", "Unknown journey action")
        }
        journey["state"] = state
        // The band assumes 15 to 8 m/s, so 1,200 m gives 80 to 150 seconds; arrived gives 0 and no
        // distance gives null.
        journey["eta_band_min_seconds"] = if (state == "arrived") 0 else distance?.let { (it / 15).toInt() }
        journey["eta_band_max_seconds"] = if (state == "arrived") 0 else distance?.let { (it / 8).toInt() }
        journey["recommended_update_seconds"] = when (state) { "approaching" -> 30; "stopped", "arrived" -> 300; else -> 60 }
        // Only the journey version rises, not the order's, so the client's expected order version
        // stays valid for the next update.
        journey["version"] = journey.i("version") + 1
        val captured = runCatching { java.time.Instant.parse(b.s("captured_at")) }.getOrNull()
        // The later of now and captured_at is kept, so a backdated fix cannot move updated_at into
        // the past; an unreadable captured_at counts as now.
        journey["updated_at"] = maxOf(db.now(), captured ?: db.now()).toString()
        obj("order_id" to order.l("id"), "order_version" to order.i("version"), "status" to order.s("status"), "journey" to journey)
    }
    post("/fulfillment-orders/{order}/manifest/confirm") { c ->
        val order = c.ownOrder()
        checkVersion(order.i("version"), c.body.ln("expected_version")?.toInt(), "order")
        if (order.s("status") != "manifest_ready") conflict("manifest_not_ready", "There is no manifest to confirm")
        val manifest = c.currentManifest(order)
        manifest["status"] = "confirmed"; manifest["confirmed_at"] = c.db.ts()
        c.db.setStatus(order, "shopper_confirmed", "shopper", obj("manifest_id" to manifest.l("id")))
        order
    }
    post("/fulfillment-orders/{order}/manifest/reject") { c ->
        val order = c.ownOrder()
        checkVersion(order.i("version"), c.body.ln("expected_version")?.toInt(), "order")
        // Rejection is allowed before or after confirmation, and the trimmed reason must be 3 to
        // 500 characters long.
        if (order.s("status") !in setOf("manifest_ready", "shopper_confirmed")) conflict("manifest_not_rejectable", "This manifest can no longer be rejected")
        val manifest = c.currentManifest(order)
        val reason = c.body.s("reason").trim()
        if (reason.length !in 3..500) throw Fail(422, "invalid_reason", "Give a reason of 3 to 500 characters")
        manifest["status"] = "rejected"
        // Handoff stays locked while an operator reviews the rejection.
        c.db.setStatus(order, "exception", "shopper", obj("manifest_id" to manifest.l("id"), "reason" to reason))
        order
    }
    post("/fulfillment-orders/{order}/handoff-code") { c ->
        val order = c.ownOrder()
        val db = c.db
        checkVersion(order.i("version"), c.body.ln("expected_version")?.toInt(), "order")
        if (order.s("status") !in setOf("shopper_confirmed", "store_payment_confirmed", "handoff_ready"))
            conflict("handoff_unavailable", "This order is not ready for handoff")
        // From shopper_confirmed one call steps through store_payment_confirmed to handoff_ready,
        // adding two versions. From handoff_ready it only issues a new code and leaves the version
        // as it is.
        if (order.s("status") == "shopper_confirmed") {
            // The shopper is back at the store: the confirmed manifest's total is charged in store.
            db.setStatus(order, "store_payment_confirmed", "store", obj("amount_cents" to order.o("manifest")?.l("total_cents")))
        }
        if (order.s("status") == "store_payment_confirmed") db.setStatus(order, "handoff_ready", "system")
        // Each call replaces the previous code with a new six-digit one that is valid for 15
        // minutes.
        val code = randomDigits(6)
        order["_handoff"] = obj("code" to code, "expires_at" to db.ts(15 * 60))
        obj("order_id" to order.l("id"), "code" to code, "qr_payload" to "treasurehunt://handoff?order_id=${order.l("id")}&code=$code",
            "expires_at" to order.o("_handoff")!!.s("expires_at"))
    }
}
