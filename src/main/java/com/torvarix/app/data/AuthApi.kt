package com.torvarix.app.data

import kotlinx.serialization.json.Json

/**
 * Extra fields would otherwise make decoding throw.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/** Extract the `error` message from an error response body, or fall back to the HTTP status code. */
internal fun authError(body: String, code: Int): String {
    val parsed = try {
        errorJson.decodeFromString<AuthApiError>(body).error
    } catch (e: Exception) {
        // Unparsable bodies fall back to e.g. "HTTP 502".
        null
    }
    return parsed ?: "HTTP $code"
}
