package com.torvarix.app

import android.content.Intent
import android.net.Uri

private const val SharedListStateKey = "incoming_shared_list_token"

/**
 * Accepts 32 to 128 letters, digits, underscores or hyphens.
 */
private val SharedListTokenPattern = Regex("^[A-Za-z0-9_-]{32,128}$")

internal fun sharedListToken(intent: Intent?): String? = intent?.data?.let { uri ->
    acceptedSharedListToken(
        scheme = uri.scheme,
        host = uri.host,
        path = uri.path,
        token = uri.getQueryParameter("token"),
    )
}

fun acceptedSharedListToken(scheme: String?, host: String?, path: String?, token: String?): String? {
    val httpsLink = scheme.equals("https", ignoreCase = true) &&
        host.equals("app-links.example", ignoreCase = true) &&
        path == "/shared-list"
    // && binds tighter than ||: custom scheme and host with no path or exactly "/".
    val appLink = scheme.equals("treasurehunter", ignoreCase = true) &&
        host.equals("shared-list", ignoreCase = true) &&
        path.isNullOrEmpty() || scheme.equals("treasurehunter", ignoreCase = true) &&
        host.equals("shared-list", ignoreCase = true) &&
        path == "/"
    if (!httpsLink && !appLink) return null
    // A missing token becomes empty and fails the pattern.
    val candidate = token?.trim().orEmpty()
    return candidate.takeIf { SharedListTokenPattern.matches(it) }
}
