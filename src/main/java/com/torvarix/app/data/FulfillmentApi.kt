/*
 * Wraps an HTTP JSON backend for fulfillment orders, runner pick batches and device registration.
 * Each public method builds a path and hands it to get, post, put, putUnit or a direct DELETE,
 * which add a bearer token and, on writes, an Idempotency-Key header. execute and executeUnit run
 * the blocking OkHttp call on Dispatchers.IO and turn non-2xx replies into exceptions through
 * responseException. Typed replies then go to decodeBody, which accepts either the bare payload or
 * one wrapped under a key. All calls share one Json configuration and the slash-trimmed base URL.
 */
package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FulfillmentApi(
    baseUrl: String = BuildConfig.API_BASE_URL,
    internal val client: OkHttpClient = defaultClient(),
) {
    private val baseUrl = baseUrl.trimEnd('/')
    /**
     * ignoreUnknownKeys lets replies carry fields the records lack, encodeDefaults sends
     * properties left at their defaults, and explicitNulls writes null properties as JSON null
     * instead of omitting them.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Fulfillment order endpoints.
    suspend fun quote(
        token: String,
        request: FulfillmentQuoteRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): FulfillmentQuoteRecord = post("/fulfillment-orders/quote", token, request, idempotencyKey, listOf("quote", "data"))

    /**
     * The default key is a fresh UUID per call, so two calls using the default never share a key;
     * a caller retrying the same create must pass the key from the first attempt.
     */
    suspend fun createOrder(
        token: String,
        request: CreateFulfillmentOrderRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): FulfillmentOrderRecord = post("/fulfillment-orders", token, request, idempotencyKey, listOf("order", "data"))

    /**
     * Reads go through get, which sends no Idempotency-Key header.
     */
    suspend fun orders(token: String): List<FulfillmentOrderRecord> =
        get("/fulfillment-orders", token, listOf("orders", "data"))

    suspend fun order(token: String, orderId: Long): FulfillmentOrderRecord =
        get("/fulfillment-orders/$orderId", token, listOf("order", "data"))

    /**
     * The order version travels in the body as ExpectedOrderVersionRequest; the reply is looked up
     * under "checkout", then "commitment_checkout", then "data".
     */
    suspend fun commitmentCheckout(
        token: String,
        orderId: Long,
        version: Int,
        idempotencyKey: String = newIdempotencyKey(),
    ): ProviderCheckoutRecord =
        post(
            "/fulfillment-orders/$orderId/commitment-checkout",
            token,
            ExpectedOrderVersionRequest(version),
            idempotencyKey,
            listOf("checkout", "commitment_checkout", "data"),
        )

    suspend fun cancelOrder(
        token: String,
        orderId: Long,
        version: Int,
        idempotencyKey: String = newIdempotencyKey(),
    ): FulfillmentOrderRecord =
        post(
            "/fulfillment-orders/$orderId/cancel",
            token,
            ExpectedOrderVersionRequest(version),
            idempotencyKey,
            listOf("order", "data"),
        )

    suspend fun journey(
        token: String,
        orderId: Long,
        request: JourneyRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): JourneyMutationResult =
        post("/fulfillment-orders/$orderId/journey", token, request, idempotencyKey, listOf("journey_result", "data"))

    suspend fun confirmManifest(
        token: String,
        orderId: Long,
        request: ConfirmManifestRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): FulfillmentOrderRecord =
        post(
            "/fulfillment-orders/$orderId/manifest/confirm",
            token,
            request,
            idempotencyKey,
            listOf("order", "data"),
        )

    suspend fun rejectManifest(
        token: String,
        orderId: Long,
        request: RejectManifestRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): FulfillmentOrderRecord =
        post(
            "/fulfillment-orders/$orderId/manifest/reject",
            token,
            request,
            idempotencyKey,
            listOf("order", "data"),
        )

    suspend fun handoffCode(
        token: String,
        orderId: Long,
        version: Int,
        idempotencyKey: String = newIdempotencyKey(),
    ): HandoffCodeRecord =
        post(
            "/fulfillment-orders/$orderId/handoff-code",
            token,
            ExpectedOrderVersionRequest(version),
            idempotencyKey,
            listOf("handoff_code", "data"),
        )

    // Runner role and its pick batches.
    suspend fun runnerProfile(token: String): RunnerProfileRecord =
        get("/runner/profile", token, listOf("profile", "runner", "data"))

    /**
     * Unlike the device PUT calls, this presence update is a POST, so the caller may supply the
     * idempotency key.
     */
    suspend fun updatePresence(
        token: String,
        request: RunnerPresenceRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): RunnerPresenceRecord = post("/runner/presence", token, request, idempotencyKey, listOf("presence", "data"))

    suspend fun runnerBatches(token: String): List<PickBatchRecord> = get("/runner/batches", token, listOf("batches", "data"))

    suspend fun runnerBatch(token: String, batchId: Long): PickBatchRecord = get("/runner/batches/$batchId", token, listOf("batch", "data"))

    /**
     * accept, start and finish differ only in the last path segment, e.g. batch 7 accept posts to
     * "/runner/batches/7/accept".
     */
    suspend fun acceptBatch(token: String, batchId: Long, version: Int, idempotencyKey: String = newIdempotencyKey()): PickBatchRecord =
        batchCommand(token, batchId, "accept", version, idempotencyKey)

    suspend fun startBatch(token: String, batchId: Long, version: Int, idempotencyKey: String = newIdempotencyKey()): PickBatchRecord =
        batchCommand(token, batchId, "start", version, idempotencyKey)

    suspend fun finishBatch(token: String, batchId: Long, version: Int, idempotencyKey: String = newIdempotencyKey()): PickBatchRecord =
        batchCommand(token, batchId, "finish", version, idempotencyKey)

    suspend fun scanItem(
        token: String,
        batchId: Long,
        itemId: Long,
        request: ScanBatchItemRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): PickBatchMutationResult =
        post("/runner/batches/$batchId/items/$itemId/scan", token, request, idempotencyKey, listOf("result", "data"))

    suspend fun markItemUnavailable(
        token: String,
        batchId: Long,
        itemId: Long,
        request: UnavailableBatchItemRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): PickBatchMutationResult =
        post("/runner/batches/$batchId/items/$itemId/unavailable", token, request, idempotencyKey, listOf("result", "data"))

    /**
     * "result" and "data" here repeat keys that decodeBody also falls back to, so only "handoff"
     * changes the lookup order.
     */
    suspend fun runnerHandoff(
        token: String,
        orderId: Long,
        request: RunnerHandoffRequest,
        idempotencyKey: String = newIdempotencyKey(),
    ): RunnerHandoffResult =
        post("/runner/orders/$orderId/handoff", token, request, idempotencyKey, listOf("handoff", "result", "data"))

    // Device registration endpoints.
    suspend fun registerDevice(token: String, installationId: String, request: DeviceRegistrationRequest) {
        // putUnit makes its own idempotency key, so callers of registerDevice cannot reuse one
        // across retries.
        putUnit("/devices/$installationId", token, request)
    }

    /**
     * No unwrap keys are passed, so a wrapped reply is found only under "result" or "data".
     */
    suspend fun updateHuntPresence(
        token: String,
        installationId: String,
        request: HuntPresenceRequest,
    ): HuntPresenceRecord =
        put("/devices/$installationId/hunt-presence", token, request)

    suspend fun revokeDevice(token: String, installationId: String) {
        // The DELETE has no body and gets a fresh idempotency key on every call.
        val request = Request.Builder()
            .url(baseUrl + "/devices/$installationId")
            .bearer(token)
            .header("Idempotency-Key", newIdempotencyKey())
            .delete()
            .build()
        executeUnit(request)
    }

    private suspend fun batchCommand(
        token: String,
        batchId: Long,
        action: String,
        version: Int,
        idempotencyKey: String,
    ): PickBatchRecord =
        post("/runner/batches/$batchId/$action", token, BatchVersionRequest(version), idempotencyKey, listOf("batch", "data"))

    /**
     * Inline and reified so that encodeToString can resolve the serializer for B at each call
     * site.
     */
    private suspend inline fun <reified B> putUnit(path: String, token: String, body: B) {
        val request = Request.Builder()
            .url(baseUrl + path)
            .bearer(token)
            .header("Idempotency-Key", newIdempotencyKey())
            .put(json.encodeToString(body).toRequestBody(jsonMedia))
            .build()
        executeUnit(request)
    }

    /**
     * unwrap defaults to empty, leaving decodeBody only its "result" and "data" fallbacks.
     */
    private suspend inline fun <reified T> get(path: String, token: String, unwrap: List<String> = emptyList()): T {
        val request = Request.Builder()
            .url(baseUrl + path)
            .bearer(token)
            .get()
            .build()
        return execute(request, unwrap)
    }

    private suspend inline fun <reified T, reified B> post(
        path: String,
        token: String,
        body: B,
        idempotencyKey: String,
        unwrap: List<String> = emptyList(),
    ): T {
        // The JSON body is encoded before the call starts, so a serialization failure is thrown
        // without any network request.
        val request = Request.Builder()
            .url(baseUrl + path)
            .bearer(token)
            .header("Idempotency-Key", idempotencyKey)
            .post(json.encodeToString(body).toRequestBody(jsonMedia))
            .build()
        return execute(request, unwrap)
    }

    private suspend inline fun <reified T, reified B> put(
        path: String,
        token: String,
        body: B,
        unwrap: List<String> = emptyList(),
    ): T {
        val request = Request.Builder()
            .url(baseUrl + path)
            .bearer(token)
            .header("Idempotency-Key", newIdempotencyKey())
            .put(json.encodeToString(body).toRequestBody(jsonMedia))
            .build()
        return execute(request, unwrap)
    }

    /**
     * OkHttp's execute() blocks the thread, hence the switch to Dispatchers.IO; use closes the
     * response even when decoding or the status check throws.
     */
    private suspend inline fun <reified T> execute(request: Request, unwrap: List<String>): T =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw responseException(body, response.code)
                }
                decodeBody<T>(body, unwrap)
            }
        }

    /**
     * Same flow as execute, but a successful body is read and discarded without decoding.
     */
    private suspend fun executeUnit(request: Request) =
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw responseException(body, response.code)
                }
            }
        }

    // Decodes the body directly, or from the first wrapper key present, then "result", then "data".
    private inline fun <reified T> decodeBody(body: String, unwrap: List<String>): T {
        // Example: with T an order record and body {"order":{...}}, the direct decode fails, the
        // object is parsed, and "order" is the first key found, so its value is decoded. A key
        // present with a JSON null value still counts as found, because the lookup returns
        // JsonNull rather than Kotlin null.
        return runCatching { json.decodeFromString<T>(body) }.getOrElse {
            val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return json.decodeFromString<T>(body)
            val element = unwrap.firstNotNullOfOrNull { key -> obj[key] }
                ?: obj["result"]
                ?: obj["data"]
                ?: return json.decodeFromString<T>(body)
            json.decodeFromJsonElement<T>(element)
        }
    }

    /**
     * Examples: {"error":{"code":"c","message":"m"}} gives code "c" and message "m", since a
     * nested object is not read as the "error" string. {"error":"bad","code":"c"} gives message
     * "bad". An empty or non-JSON body gives no code and the message "HTTP 500" for status 500.
     */
    internal fun responseException(body: String, status: Int): ApiException {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val code = obj.string("code") ?: obj.objectValue("error").string("code")
        val message = obj.string("error")
            ?: obj.string("message")
            ?: obj.objectValue("error").string("message")
            ?: "HTTP $status"
        // Only the pairing of status 401 with code "login_required" yields LoginRequiredException;
        // any other 401 becomes a plain ApiException.
        return if (status == 401 && code == "login_required") {
            LoginRequiredException()
        } else {
            ApiException(message, code, status)
        }
    }

    /**
     * Returns null for a missing key, for arrays or objects, and for JSON null, since
     * contentOrNull is null for JsonNull.
     */
    private fun JsonObject?.string(key: String): String? =
        this?.get(key)?.let { it as? JsonPrimitive }?.contentOrNull

    private fun JsonObject?.objectValue(key: String): JsonObject? =
        this?.get(key) as? JsonObject

    /**
     * Uses header rather than addHeader, so a second call replaces any earlier Authorization
     * value.
     */
    private fun Request.Builder.bearer(token: String): Request.Builder =
        header("Authorization", "Bearer $token")

    companion object {
        // A random UUID string, so each default-keyed write carries its own distinct key.
        fun newIdempotencyKey(): String = UUID.randomUUID().toString()

        private fun defaultClient(): OkHttpClient = ApiHttp.shared
    }
}
