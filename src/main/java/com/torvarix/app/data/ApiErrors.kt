/*
 * Turns an error response body into a message or code by decoding it as ApiError, treating any
 * parse failure as no error.
 */
package com.torvarix.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * A body that fails to parse or lacks error yields "HTTP 404".
 */
fun apiErrorMessage(json: Json, body: String, code: Int): String =
    parseApiError(json, body)?.error ?: "HTTP $code"

fun apiErrorCode(json: Json, body: String): String? = parseApiError(json, body)?.code

private fun parseApiError(json: Json, body: String): ApiError? = try {
    json.decodeFromString<ApiError>(body)
} catch (e: Exception) {
    null
}
