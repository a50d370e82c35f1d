/*
 * Uploads a sighting: on the IO dispatcher it reads the photo from a content URI, builds a
 * multipart form from ItemForm, and posts it to baseUrl/sightings. A 201 is decoded into
 * ItemRecord. A 401 whose code is login_required raises LoginRequiredException. Every other status
 * raises ApiException with the server's message and code.
 */
package com.torvarix.app.data

import android.content.ContentResolver
import android.net.Uri

import com.torvarix.app.BuildConfig
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST /sightings — uploads an item with its photo as multipart form data. When [authToken] is
 * present it is sent as a bearer token.
 */
class ItemsApi(private val baseUrl: String = BuildConfig.API_BASE_URL) {
    /**
     * Derived from the shared client, with a 60-second write timeout for sending photo bodies.
     */
    private val client = ApiHttp.shared.newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Extra fields in server responses are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun createItem(
        resolver: android.content.ContentResolver,
        imageUri: Uri,
        form: ItemForm,
        authToken: String? = null,
    ): ItemRecord = withContext(Dispatchers.IO) {
        val mime = resolver.getType(imageUri) ?: "image/jpeg"
        // The whole photo is read into memory; a null stream becomes an ApiException.
        val bytes = resolver.openInputStream(imageUri)?.use { it.readBytes() }
            ?: throw ApiException("Could not read the photo")
        // Only PNG gets a .png name, so image/webp is named photo.jpg while its part keeps the
        // image/webp type.
        val filename = if (mime == "image/png") "photo.png" else "photo.jpg"

        // Optional fields are only sent when set.
        val parts = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", filename, bytes.toRequestBody(mime.toMediaType()))
            .addFormDataPart("sku", form.sku)
        form.name?.let { parts.addFormDataPart("name", it) }
        form.priceCents?.let { parts.addFormDataPart("price_cents", it.toString()) }
        form.currency?.let { parts.addFormDataPart("currency", it) }
        form.lat?.let { parts.addFormDataPart("lat", it.toString()) }
        form.lng?.let { parts.addFormDataPart("lng", it.toString()) }
        form.accuracyM?.let { parts.addFormDataPart("accuracy_m", it.toString()) }
        // The flags are always sent, as "true" or "false".
        parts.addFormDataPart("mock_location", form.mockLocation.toString())
        // Floor context: the label, the store map, and the room + floor-plan position.
        form.floor?.let { parts.addFormDataPart("floor", it) }
        form.storeMapId?.let { parts.addFormDataPart("store_map_id", it.toString()) }
        form.mapNodeId?.let { parts.addFormDataPart("map_node_id", it) }
        form.mapX?.let { parts.addFormDataPart("map_x", it.toString()) }
        form.mapY?.let { parts.addFormDataPart("map_y", it.toString()) }
        parts.addFormDataPart("sold_out", form.soldOut.toString())

        val request = Request.Builder().url("$baseUrl/sightings")
            .post(parts.build())
            .apply { if (authToken != null) header("Authorization", "Bearer $authToken") }
            .build()
        // use closes the response body whether decoding succeeds or throws.
        client.newCall(request).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // A 401 with any other code falls through to ApiException with status 401.
            if (res.code == 401 && apiErrorCode(json, body) == "login_required") throw LoginRequiredException()
            // Only 201 counts as success, so even a 200 throws.
            if (res.code != 201) throw ApiException(apiErrorMessage(json, body, res.code),
                apiErrorCode(json, body), res.code)
            json.decodeFromString<ItemRecord>(body)
        }
    }
}
