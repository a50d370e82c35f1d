package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Stores and their maps: the store catalogue, approved maps per floor, and the mapper's uploads
 * (PDR maps, ARCore drafts with their evidence, price stills and mapping telemetry).
 */
class StoreMapsApi(private val baseUrl: String = BuildConfig.API_BASE_URL) {
    private val client = ApiHttp.shared
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** A blank query lists every store. */
    suspend fun listStores(query: String = ""): List<StoreSummary> =
        decode(send(Request.Builder().url("$baseUrl/stores?q=${encode(query)}"), null))

    /** The latest approved map of a floor; a 404 means the floor has none. */
    suspend fun latestMap(storeId: Long, floor: String = "Ground"): StoreMapRecord =
        decode(send(Request.Builder().url("$baseUrl/stores/$storeId/maps/latest?floor=${encode(floor)}"), null))

    suspend fun getMap(storeId: Long, storeMapId: Long): StoreMapRecord =
        decode(send(Request.Builder().url("$baseUrl/stores/$storeId/maps/$storeMapId"), null))

    suspend fun createMap(storeId: Long, request: CreateStoreMapRequest, token: String?): StoreMapRecord =
        decode(send(Request.Builder().url("$baseUrl/stores/$storeId/maps").post(jsonBody(request)), token))

    /** Creates or replaces the draft of one survey; complete = true submits it for review. */
    suspend fun updateDraft(
        storeId: Long,
        surveyId: String,
        request: UpsertStoreMapDraftRequest,
        token: String,
    ): StoreMapRecord =
        decode(send(Request.Builder().url("$baseUrl/stores/$storeId/map-drafts/$surveyId").put(jsonBody(request)), token))

    /** Finalizes the draft with the zipped survey evidence the server reconstructs the map from. */
    suspend fun finalizeDraftWithEvidence(
        storeId: Long,
        surveyId: String,
        floor: String,
        evidence: File,
        token: String,
    ): StoreMapRecord {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("floor", floor)
            .addFormDataPart("evidence", evidence.name, evidence.asRequestBody("application/zip".toMediaType()))
            .build()
        return decode(
            send(Request.Builder().url("$baseUrl/stores/$storeId/map-drafts/$surveyId/finalize").post(body), token),
        )
    }

    /** Asks where to upload the stills bundle of a survey. */
    suspend fun requestStillsUpload(storeId: Long, surveyId: String, token: String): StillsUploadSlot =
        decode(
            send(
                Request.Builder().url("$baseUrl/stores/$storeId/surveys/$surveyId/stills-upload")
                    .post(ByteArray(0).toRequestBody(null)),
                token,
            ),
        )

    /** Sends the bundle to the slot; returns only once the server has accepted it. */
    suspend fun uploadStillsBundle(slot: StillsUploadSlot, bundle: File, token: String) {
        send(
            Request.Builder().url(slot.url).method(slot.method, bundle.asRequestBody(slot.contentType.toMediaType())),
            token,
        )
    }

    suspend fun mappingObservabilityConfig(authToken: String): MappingObservabilityConfig =
        decode(send(Request.Builder().url("$baseUrl/mapping/observability-config"), authToken))

    /** One batch of events of one survey; a resent batch keeps its event ids. */
    suspend fun uploadMappingEvents(
        storeId: Long,
        surveyId: String,
        captureMethod: String,
        events: List<MappingClientEvent>,
        authToken: String,
    ): MappingEventWriteResult =
        decode(
            send(
                Request.Builder().url("$baseUrl/stores/$storeId/surveys/$surveyId/mapping-events")
                    .post(jsonBody(MappingEventWireBatch(captureMethod, events))),
                authToken,
            ),
        )

    private inline fun <reified B> jsonBody(body: B): RequestBody = json.encodeToString(body).toRequestBody(jsonMedia)

    private inline fun <reified T> decode(body: String): T = json.decodeFromString(body)

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** Sends the request with the bearer when there is a token; returns the body of a 2xx. */
    private suspend fun send(builder: Request.Builder, token: String?): String = withContext(Dispatchers.IO) {
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        client.newCall(builder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // As in the other clients, only a 401 with code login_required ends the session.
            if (response.code == 401 && apiErrorCode(json, body) == "login_required") throw LoginRequiredException()
            if (!response.isSuccessful) {
                throw ApiException(apiErrorMessage(json, body, response.code), apiErrorCode(json, body), response.code)
            }
            body
        }
    }
}
