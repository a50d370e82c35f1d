// Stands in for the app's backend server (test scope): community hunts for list entries nobody
// can find, their claims and sighting submissions, the owner's decision, rewards and alerts.
package localserver

private const val REWARD_POINTS = 10
private const val HUNT_DAYS = 3L

private fun Db.huntView(hunt: Obj, viewer: Obj?): Obj {
    if (hunt.s("status") == "open" && passed(hunt.sn("expires_at"))) hunt["status"] = "expired"
    val me = viewer?.l("id")
    return (copyOf(hunt) as Obj).apply {
        put("is_owner", me != null && hunt.l("_owner") == me)
        // The owner cannot hunt (claim or submit to) their own hunt.
        put("excludes_current_shopper", me != null && hunt.l("_owner") == me)
        put("claimed_by_me", me != null && (hunt.l("id") to me) in claims)
        put("submitted_by_me", me != null && submissions.values.any { it.l("hunt_id") == hunt.l("id") && it.l("hunter_id") == me })
    }
}

private fun Db.openHuntFor(entry: Obj): Obj? =
    hunts.values.firstOrNull { it.ln("shopping_list_entry_id") == entry.l("id") && huntView(it, null).s("status") == "open" }

private fun Db.openEntryNamed(list: Obj, query: String): Obj? = entriesOf(list.l("id")).firstOrNull {
    it["completed_at"] == null && it.s("survey_candidate_key").isBlank() && it.s("query_text").equals(query, ignoreCase = true)
}

private fun Db.startHunt(list: Obj, entry: Obj, expiresAt: String?): Obj {
    val store = stores.need(list.l("store_id"), "Store")
    val query = entry.s("query_text")
    val hunt = hunts.add(obj("shopping_list_entry_id" to entry.l("id"), "title" to "Find $query",
        "detail" to "A shopper at ${store.s("name")} can't find $query. Report where it is with a photo.",
        "query_text" to query, "match_mode" to entry.s("match_mode"), "selected_product_id" to entry.ln("selected_product_id"),
        "reward_points" to REWARD_POINTS, "points" to REWARD_POINTS, "store_id" to store.l("id"), "store_name" to store.s("name"),
        "status" to "open", "accepted_submission_id" to null, "expires_at" to (expiresAt ?: ts(HUNT_DAYS * 86_400)),
        "created_at" to ts(), "updated_at" to ts(), "_owner" to list.l("_owner")))
    // Hunters with hunt alerts on who are in this store now hear about it.
    devices.values.filter {
        it.b("hunt_notifications_enabled") && it.ln("presence_store_id") == store.l("id") && !passed(it.sn("presence_expires_at")) &&
            it.ln("_user") != list.l("_owner")
    }.mapNotNull { it.ln("_user") }.distinct().forEach {
        notify(it, "hunt_available", "hunt", hunt.l("id"), obj("store_id" to store.l("id"), "query_text" to query))
    }
    return hunt
}

private fun Call.hunt(): Obj = db.hunts[id("hunt")] ?: notFound("Hunt")

private fun Call.ownHunt(): Obj {
    val user = user()
    return hunt().also { if (it.l("_owner") != user.l("id")) throw Fail(403, "not_hunt_owner", "Only the hunt's owner can do that") }
}

private fun Call.openHunt(h: Obj): Obj {
    db.huntView(h, null)
    if (h.s("status") != "open") conflict("hunt_closed", "This hunt is no longer open")
    return h
}

private fun Call.pendingSubmission(hunt: Obj): Obj {
    val s = db.submissions[id("submission")]?.takeIf { it.l("hunt_id") == hunt.l("id") } ?: notFound("Submission")
    if (s.s("status") != "pending") conflict("submission_decided", "This submission was already decided")
    return s
}

fun Router.huntRoutes() {
    get("/hunts") { c ->
        val viewer = c.userOrNull()
        c.db.hunts.values.reversed().map { c.db.huntView(it, viewer) }.filter {
            (c.qLong("store_id") == null || it.ln("store_id") == c.qLong("store_id")) && (c.q("status").isNullOrBlank() || it.s("status") == c.q("status"))
        }.drop(c.qLong("offset")?.toInt() ?: 0).take(c.qLong("limit")?.toInt() ?: 50)
    }
    get("/hunts/{hunt}") { c -> c.db.huntView(c.hunt(), c.userOrNull()) }
    post("/shopping-lists/{list}/entries/{entry}/hunts") { c ->
        val list = c.ownList()
        val entry = c.db.entries[c.id("entry")]?.takeIf { it.l("shopping_list_id") == list.l("id") } ?: notFound("Entry")
        c.db.openHuntFor(entry)?.let { conflict("hunt_already_open", "A hunt for this item is already open") }
        c.db.huntView(c.db.startHunt(list, entry, c.body.sn("expires_at")), c.user())
    }
    // A hunt asked for by the entry's text: the entry is added when the list has no open one.
    post("/shopping-lists/{list}/hunt-requests") { c ->
        val list = c.ownList()
        val query = c.body.s("query_text").trim().ifBlank { throw Fail(422, "invalid_query", "Name the item") }
        val entry = c.db.openEntryNamed(list, query) ?: c.db.entries.add(obj("shopping_list_id" to list.l("id"), "query_text" to query,
            "quantity" to 1, "match_mode" to "any", "selected_product_id" to null, "survey_candidate_key" to "", "placement_id" to null,
            "completed_at" to null, "created_at" to c.db.ts(), "updated_at" to c.db.ts()))
        obj("hunt" to c.db.huntView(c.db.openHuntFor(entry) ?: c.db.startHunt(list, entry, null), c.user()))
    }
    get("/shopping-lists/{list}/hunt-requests") { c ->
        val list = c.ownList()
        val hunt = c.db.openEntryNamed(list, c.q("query_text").orEmpty().trim())?.let { e ->
            c.db.openHuntFor(e) ?: c.db.hunts.values.lastOrNull { it.ln("shopping_list_entry_id") == e.l("id") }
        }
        obj("hunt" to hunt?.let { c.db.huntView(it, c.user()) })
    }
    post("/hunts/{hunt}/claims") { c ->
        val user = c.user()
        val hunt = c.openHunt(c.hunt())
        if (hunt.l("_owner") == user.l("id")) throw Fail(403, "own_hunt", "You can't claim your own hunt")
        c.db.claims += hunt.l("id") to user.l("id")
        obj("claimed" to true)
    }
    delete("/hunts/{hunt}/claims/me") { c -> c.db.claims -= c.hunt().l("id") to c.user().l("id"); Unit }
    get("/hunts/{hunt}/submissions") { c ->
        val user = c.user()
        val hunt = c.hunt()
        c.db.submissions.values.filter { it.l("hunt_id") == hunt.l("id") && (hunt.l("_owner") == user.l("id") || it.l("hunter_id") == user.l("id")) }
    }
    post("/hunts/{hunt}/submissions") { c ->
        val user = c.user()
        val db = c.db
        val hunt = c.openHunt(c.hunt())
        if (hunt.l("_owner") == user.l("id")) throw Fail(403, "own_hunt", "You can't submit to your own hunt")
        val sighting = db.sightings[c.body.ln("sighting_id")]?.takeIf { it.ln("reported_by") == user.l("id") } ?: notFound("Sighting")
        if (db.submissions.values.any { it.l("hunt_id") == hunt.l("id") && it.l("sighting_id") == sighting.l("id") })
            conflict("already_submitted", "This sighting was already submitted")
        val product = db.products.need(sighting.ln("product_id"), "Product")
        val submission = db.submissions.add(obj("hunt_id" to hunt.l("id"), "sighting_id" to sighting.l("id"), "hunter_id" to user.l("id"),
            "product_id" to product.l("id"), "product_name" to product.s("name"), "image_url" to sighting.s("image_url"),
            "price_cents" to sighting.ln("price_cents"), "currency" to sighting.s("currency"), "map_node_id" to sighting.s("map_node_id"),
            "status" to "pending", "rejection_reason" to "", "submitted_at" to db.ts(), "decided_at" to null))
        db.notify(hunt.l("_owner"), "hunt_submission_received", "hunt", hunt.l("id"),
            obj("store_id" to hunt.ln("store_id"), "query_text" to hunt.s("query_text"), "product_name" to product.s("name")))
        submission
    }
    post("/hunts/{hunt}/submissions/{submission}/accept") { c ->
        val db = c.db
        val hunt = c.openHunt(c.ownHunt())
        val chosen = c.pendingSubmission(hunt)
        chosen["status"] = "accepted"; chosen["decided_at"] = db.ts()
        db.submissions.values.filter { it.l("hunt_id") == hunt.l("id") && it.s("status") == "pending" }
            .forEach { it["status"] = "not_selected"; it["decided_at"] = db.ts() }
        hunt["status"] = "found"; hunt["accepted_submission_id"] = chosen.l("id"); hunt["updated_at"] = db.ts()
        // The owner's list entry now asks for the product that was found.
        db.entries[hunt.ln("shopping_list_entry_id")]?.let {
            it["selected_product_id"] = chosen.l("product_id"); it["match_mode"] = "exact"; it["survey_candidate_key"] = ""
            it["placement_id"] = db.sightings[chosen.l("sighting_id")]?.ln("_placement"); it["updated_at"] = db.ts()
        }
        db.addPoints(chosen.l("hunter_id"), hunt.i("reward_points"))
        chosen
    }
    post("/hunts/{hunt}/submissions/{submission}/reject") { c ->
        val hunt = c.ownHunt()
        c.pendingSubmission(hunt).apply {
            put("status", "rejected"); put("rejection_reason", c.body.s("reason").ifBlank { "other" }); put("decided_at", c.db.ts())
        }
    }
    post("/hunts/{hunt}/cancel") { c ->
        val hunt = c.openHunt(c.ownHunt())
        hunt["status"] = "cancelled"; hunt["updated_at"] = c.db.ts()
        c.db.huntView(hunt, c.user())
    }
}
