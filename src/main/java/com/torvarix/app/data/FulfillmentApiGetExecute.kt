/*
 * Runs a GET request, throws responseException with the body text and status code when the status
 * is not successful, and returns the body decoded as T, either whole or from a value nested under
 * one key of the top-level JSON object.
 */
package com.torvarix.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

internal suspend inline fun <reified T> FulfillmentApi.executeGet(request: Request, unwrap: List<String>): T =
    client.newCall(request).execute().use { response ->
        val s = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw responseException(s, response.code)
        runCatching { json.decodeFromString<T>(s) }.getOrElse {
            // Fall back to a wrapped payload: the first unwrap key present, then "result", then "data".
            val obj = runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull()
            val el =
                obj?.let { o ->
                    unwrap.firstNotNullOfOrNull { o[it] }
                        ?: o["result"]
                        ?: o["data"]
                }
            // If no key matches, or the body is not a JSON object, the whole body is decoded
            // again, so the call fails with that decoding error.
            if (el != null) json.decodeFromJsonElement<T>(el) else json.decodeFromString<T>(s)
        }
    }
