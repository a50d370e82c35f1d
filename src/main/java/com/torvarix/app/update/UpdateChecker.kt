package com.torvarix.app.update

import android.content.Context
import android.content.SharedPreferences
import com.torvarix.app.BuildConfig
import com.torvarix.app.data.ApiHttp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lightweight in-app update notification. Fetches version.json at most once
 * per day and returns an UpdateInfo if a newer build exists.
 */
class UpdateChecker(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * newBuilder keeps the shared client's settings and changes only the read timeout.
     */
    private val client = ApiHttp.shared.newBuilder()
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Extra fields in version.json are skipped instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns UpdateInfo if a newer version is available, null otherwise
     * (including: already up to date, throttle not yet expired, network error,
     * malformed JSON, or version.json fails sanity check). Errors are
     * swallowed silently.
     */
    suspend fun checkOncePerDay(): UpdateInfo? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
        if (now - last < CHECK_INTERVAL_MS) return@withContext null

        // Mark the attempt before fetching so a failed request isn't retried
        // until the interval has passed.
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()

        val req = Request.Builder().url(BuildConfig.UPDATE_MANIFEST_URL).get().build()
        val info = runCatching {
            // use closes the response on every path, including the early non-200 return.
            client.newCall(req).execute().use { resp ->
                if (resp.code != 200) return@use null
                // Parse errors, I/O exceptions and a missing versionCode, which has no default,
                // all end in null through runCatching.
                json.decodeFromString(UpdateInfo.serializer(), resp.body?.string().orEmpty())
            }
        }.getOrNull() ?: return@withContext null

        if (info.versionCode > BuildConfig.VERSION_CODE && info.apkUrl.isNotBlank()) {
            info
        } else {
            null
        }
    }

    private companion object {
        const val PREFS = "update_check"
        const val KEY_LAST_CHECK_AT = "last_check_at"
        /**
         * 86,400,000 ms, so a check at noon blocks checks until noon the next day.
         */
        val CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1)
    }
}
