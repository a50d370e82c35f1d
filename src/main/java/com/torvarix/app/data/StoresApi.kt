/*
 * Calls the store backend over HTTP on the IO dispatcher. resolve looks up the store at a
 * coordinate, mapping 200 to a match and 404 to no store. suggestStore posts a JSON suggestion and
 * expects 201. Any other status throws ApiException with a message built from the response body.
 */
package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

internal class StoresApi(
  private val baseUrl: String = BuildConfig.API_BASE_URL,
) {
  /**
   * Built from the shared client so its other settings carry over, with only the read timeout
   * changed to 15 seconds.
   */
  private val client = ApiHttp.shared.newBuilder()
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

  /**
   * Unknown response keys are skipped, so extra server fields don't break decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }

  suspend fun resolve(lat: Double, lng: Double): ResolveResult = withContext(Dispatchers.IO) {
    val request = Request.Builder()
      .url("$baseUrl/stores/resolve?lat=$lat&lng=$lng")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      val body = response.body?.string().orEmpty()
      when (response.code) {
        200 -> ResolveResult.Match(json.decodeFromString(StoreRecord.serializer(), body))
        404 -> ResolveResult.NoStoreHere
        else -> throw ApiException(apiErrorMessage(json, body, response.code))
      }
    }
  }

  suspend fun suggestStore(name: String, lat: Double, lng: Double, note: String) =
    withContext(Dispatchers.IO) {
      val payload = json.encodeToString(
        SuggestionForm.serializer(),
        SuggestionForm(name = name, lat = lat, lng = lng, note = note),
      )
      val request = Request.Builder()
        .url("$baseUrl/store-suggestions")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
      client.newCall(request).execute().use { response ->
        if (response.code != 201) {
          val body = response.body?.string().orEmpty()
          throw ApiException(apiErrorMessage(json, body, response.code))
        }
      }
    }
}
