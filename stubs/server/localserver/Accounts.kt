// Stands in for the app's backend server (test scope): accounts and sessions, devices and hunt
// presence, notifications, and the update manifest.
//
// Google sign-in: POST /auth/google {"id_token"} accepts the token the sign-in stand-in hands
// the app. The token names the account's email, in either form:
//   - a JWT-shaped "header.payload.signature" whose base64url payload is JSON with "email"
//     (and optionally "name"); the signature is not checked;
//   - the email itself, optionally prefixed "google:" (e.g. "google:ada@example.com").
// The account with that email (or that username) signs in; an unknown email gets a new account
// whose username is the email. A token naming no email is refused with 401 invalid_id_token.
package localserver

import java.util.Base64

fun Router.accountRoutes() {
    post("/auth/register") { c ->
        val (name, password) = credentials(c)
        if (c.db.users.values.any { it.s("username").equals(name, ignoreCase = true) }) conflict("username_taken", "Username taken")
        c.db.session(c.db.createUser(name, password, if ('@' in name) name else ""))
    }
    post("/auth/login") { c ->
        val (name, password) = credentials(c)
        val user = c.db.users.values.firstOrNull { it.s("username") == name && it.sn("_password") == c.db.passwordHash(name, password) }
            ?: throw Fail(401, "invalid_credentials", "Wrong username or password")
        c.db.session(user)
    }
    post("/auth/google") { c ->
        val (email, name) = googleIdentity(c.body.s("id_token"))
            ?: throw Fail(401, "invalid_id_token", "Google sign-in could not be verified")
        val user = c.db.users.values.firstOrNull { it.s("email").equals(email, true) || it.s("username").equals(email, true) }
            ?: c.db.createUser(email, null, email).apply { if (name.isNotBlank()) put("display_name", name) }
        c.db.session(user)
    }
    post("/auth/logout") { c -> c.token?.let { c.db.tokens.remove(it) }; Unit }
    get("/me") { c -> c.user() }

    put("/devices/{id}") { c ->
        val user = c.user()
        val device = c.db.devices.getOrPut(c.params.getValue("id")) { obj("installation_id" to c.params["id"]) }
        device["_user"] = user.l("id")
        for (k in listOf("platform", "push_token", "token_type", "app_version", "hunt_store_id")) device[k] = c.body[k]
        c.body["hunt_notifications_enabled"]?.let { device["hunt_notifications_enabled"] = it }
        device["updated_at"] = c.db.ts()
        device
    }
    delete("/devices/{id}") { c ->
        val user = c.user()
        if (c.db.devices[c.params["id"]]?.ln("_user") == user.l("id")) c.db.devices.remove(c.params["id"])
        Unit
    }
    put("/devices/{id}/hunt-presence") { c ->
        val user = c.user()
        val device = c.db.devices.getOrPut(c.params.getValue("id")) { obj("installation_id" to c.params["id"]) }
        device["_user"] = user.l("id")
        val lat = c.body.req("latitude") as Number
        val lng = c.body.req("longitude") as Number
        // A mocked or very coarse fix places nobody in a store.
        val store = if (c.body.b("mock_location") || c.body.d("accuracy_m") > 200) null else c.db.storeAt(lat.toDouble(), lng.toDouble())
        device["presence_store_id"] = store?.l("id")
        device["presence_expires_at"] = store?.let { c.db.ts(180) }
        obj("store_id" to store?.l("id"), "expires_at" to device["presence_expires_at"])
    }

    get("/notifications") { c ->
        val user = c.user()
        val unread = c.q("unread")?.toBooleanStrictOrNull()
        c.db.notifications.values.reversed().filter { n ->
            n.l("_user") == user.l("id") &&
                (unread == null || (n["read_at"] == null) == unread) &&
                (c.q("event_type").isNullOrBlank() || n.s("event_type") == c.q("event_type")) &&
                (c.qLong("store_id") == null || n.o("payload")?.get("store_id")?.toString() == c.q("store_id"))
        }.drop(c.qLong("offset")?.toInt() ?: 0).take(c.qLong("limit")?.toInt() ?: 50)
    }
    get("/notifications/{id}") { c -> ownNotification(c) }
    patch("/notifications/{id}") { c ->
        ownNotification(c).apply { this["read_at"] = if (c.body.b("read")) this["read_at"] ?: c.db.ts() else null }
    }

    get("/app/version.json") { c ->
        obj("versionCode" to c.db.update.i("versionCode"), "versionName" to c.db.update.s("versionName"),
            "apkUrl" to (c.db.update.sn("apkUrl") ?: "${c.db.base}/app/treasure-hunt-${c.db.update.i("versionCode")}.apk"))
    }
}

private fun credentials(c: Call): Pair<String, String> {
    val name = c.body.s("username").trim()
    val password = c.body.s("password")
    if (name.isEmpty() || password.isEmpty()) throw Fail(422, "invalid_credentials", "Enter a username and password")
    return name to password
}

private fun ownNotification(c: Call): Obj {
    val user = c.user()
    return c.db.notifications[c.id("id")]?.takeIf { it.l("_user") == user.l("id") } ?: notFound("Notification")
}

/** The email (and display name) an id token names; see the top of this file. */
private fun googleIdentity(idToken: String): Pair<String, String>? {
    val parts = idToken.trim().split('.')
    if (parts.size == 3) {
        val payload = runCatching {
            @Suppress("UNCHECKED_CAST")
            fromJson(json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('='))))) as Obj
        }.getOrNull()
        if (payload != null) return payload.s("email").takeIf { '@' in it }?.let { it to payload.s("name") }
    }
    return idToken.trim().removePrefix("google:").takeIf { Regex("[^@\\s]+@[^@\\s]+").matches(it) }?.let { it to "" }
}
