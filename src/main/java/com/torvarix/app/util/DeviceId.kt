package com.torvarix.app.util

import android.content.Context
import java.util.UUID

/**
 * The installation id: a random UUID made on first use and kept in its own preferences file, so
 * it stays the same across sign-outs and changes only when the app is reinstalled or its data
 * cleared.
 */
object DeviceId {
    private const val PREFS = "treasure_hunt_device"
    private const val KEY_ID = "installation_id"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }
}
