/*
 * Keeps this installation's push registration in a private preferences file and reports it to the
 * fulfillment server. recordPushToken stores a token and needs only a Context, not an instance.
 * sync later sends that token, the saved hunt-alert flag and the installation id under the session
 * token, then marks the token as synced. revoke and clearHuntNotificationPreference stop
 * HuntPresenceService before clearing local hunt state.
 */
package com.torvarix.app.fulfillment

import android.content.Context
import androidx.core.content.edit
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.DeviceRegistrationRequest
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.util.DeviceId

class DeviceRegistrationManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val session = SessionManager(appContext)
    private val api = FulfillmentApi()
    private val installationId = DeviceId.get(appContext)

    suspend fun sync() {
        // Returns without a request when there is no session or the stored push token is missing
        // or blank, so sync does nothing until recordPushToken has run.
        val sessionToken = session.getToken() ?: return
        val pushToken = prefs.getString(KEY_PUSH_TOKEN, null)?.takeIf(String::isNotBlank) ?: return
        val preference = huntNotificationPreference()
        api.registerDevice(
            sessionToken,
            installationId,
            DeviceRegistrationRequest(
                pushToken = pushToken,
                appVersion = "0.0.25",
                huntNotificationsEnabled = preference.enabled,
                huntStoreId = null,
            ),
        )
        // Runs only after registerDevice returns, so a thrown error leaves the previous synced
        // token in place.
        prefs.edit { putString(KEY_SYNCED_TOKEN, pushToken) }
    }

    /**
     * The default reads the session token at call time. A null or blank token skips the server
     * call, but local state is still cleared.
     */
    suspend fun revoke(sessionToken: String? = session.getToken()) {
        HuntPresenceService.stop(appContext)
        if (!sessionToken.isNullOrBlank()) {
            // Best effort: local registration state is cleared even if the server call fails.
            runCatching { api.revokeDevice(sessionToken, installationId) }
        }
        prefs.edit {
            remove(KEY_SYNCED_TOKEN)
            remove(KEY_HUNT_STORE_ID)
        }
    }

    fun huntNotificationPreference(): HuntNotificationPreference =
        HuntNotificationPreference(enabled = prefs.getBoolean(KEY_HUNT_NOTIFICATIONS_ENABLED, false))

    /**
     * Every call removes the stored hunt store id, even when the flag keeps its value.
     */
    fun updateHuntNotificationPreference(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_HUNT_NOTIFICATIONS_ENABLED, enabled)
            remove(KEY_HUNT_STORE_ID)
        }
    }

    fun clearHuntNotificationPreference() {
        HuntPresenceService.stop(appContext)
        updateHuntNotificationPreference(enabled = false)
    }

    companion object {
        private const val PREFS = "fulfillment_push"
        private const val KEY_PUSH_TOKEN = "push_token"
        private const val KEY_SYNCED_TOKEN = "synced_token"
        private const val KEY_HUNT_NOTIFICATIONS_ENABLED = "hunt_notifications_enabled"
        private const val KEY_HUNT_STORE_ID = "hunt_store_id"

        /**
         * The token is trimmed, and sync treats a blank result as absent.
         */
        fun recordPushToken(context: Context, token: String) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit { putString(KEY_PUSH_TOKEN, token.trim()) }
        }
    }
}
