/*
 * Keeps the auth token and the signed-in UserProfile, as JSON, in private shared preferences, and
 * mirrors the user into a Compose state that all instances share. save and updateUser write
 * preferences and then set that state, and clear empties both. The state stays null until
 * restoreIntoState or save runs.
 */
package com.torvarix.app.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.torvarix.app.data.UserProfile
import java.io.File
import kotlinx.serialization.json.Json

class SessionManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("treasure_hunt_session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val legacyShopperCache = File(context.applicationContext.cacheDir, "shopper")

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** The same token as [getToken], read as a property; null when signed out. */
    @get:JvmName("token")
    val token: String? get() = getToken()

    fun currentUser(): UserProfile? =
        prefs.getString(KEY_USER, null)?.let {
            // A malformed or incompatible stored profile reads as null, the same as signed out,
            // instead of throwing.
            runCatching { json.decodeFromString<UserProfile>(it) }.getOrNull()
        }

    fun save(token: String, user: UserProfile) {
        // apply() writes to disk asynchronously, while the state below updates at once.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, json.encodeToString(UserProfile.serializer(), user))
            .apply()
        signedInUser.value = user
    }

    fun updateUser(user: UserProfile) {
        prefs.edit().putString(KEY_USER, json.encodeToString(UserProfile.serializer(), user)).apply()
        signedInUser.value = user
    }

    fun clear() {
        // Removes every key in this preferences file, token and user alike.
        prefs.edit().clear().apply()
        // The legacy shopper cache may hold account-specific data.
        legacyShopperCache.deleteRecursively()
        signedInUser.value = null
    }

    fun restoreIntoState() {
        signedInUser.value = currentUser()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"

        /**
         * Starts null in each process. Only restoreIntoState, save, updateUser or clear change it.
         */
        val signedInUser = mutableStateOf<UserProfile?>(null)
    }
}
