package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for the API's product-catalog endpoints.
 *
 * [lookup] turns a GTIN into the canonical product it names. A non-200,
 * non-404 response surfaces as [ApiException].
 */
class ProductsApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
) {
    /** Built on [ApiHttp.shared]; only the timeouts differ: 5 s connect,
     * 10 s read. */
    private val client: OkHttpClient =
        ApiHttp.shared.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Extra fields in responses are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Resolves a GTIN to the canonical product it names. Returns
     * [LookupResult.Known] on a 200 whose body decodes to a [ProductRecord], and
     * [LookupResult.Unknown] on a 404. Any other status throws [ApiException];
     * a transport failure ([java.io.IOException]) propagates.
     */
    suspend fun lookup(gtin: String): LookupResult = withContext(Dispatchers.IO) {
        // GTIN is form-encoded so characters like & cannot split the query.
        val request = Request.Builder()
            .url("$baseUrl/products/lookup?gtin=${URLEncoder.encode(gtin, "UTF-8")}")
            .get()
            .build()
        // The body is read once before branching so the error path can still parse it; use()
        // closes the response on every branch, including throws.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            when (response.code) {
                // An empty or malformed 200 body throws SerializationException here, not
                // ApiException; id has no default and must be present.
                200 -> LookupResult.Known(
                    json.decodeFromString(ProductRecord.serializer(), raw),
                )
                404 -> LookupResult.Unknown
                else -> throw ApiException(
                    apiErrorMessage(json, raw, response.code),
                    apiErrorCode(json, raw),
                    response.code,
                )
            }
        }
    }
}
