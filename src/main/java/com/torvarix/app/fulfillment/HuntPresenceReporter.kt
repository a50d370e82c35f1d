/*
 * Turns a location fix into a presence report for the server, which answers with the id of the
 * Store the device is inside, if any. The public refresh checks the Hunt alert preference and
 * acquires the fix. The internal overload takes a ready fix and an installation id and needs no
 * Context.
 */
package com.torvarix.app.fulfillment

import android.content.Context

import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.HuntPresenceRequest
import com.torvarix.app.location.LocationClient
import com.torvarix.app.location.LocationFix
import com.torvarix.app.util.DeviceId

/** Reports the device location as Hunt presence and returns the presence Store id, if any. */
object HuntPresenceReporter {
    suspend fun refresh(
        context: Context,
        sessionToken: String,
        requireCurrent: Boolean,
        api: FulfillmentApi = FulfillmentApi(),
    ): Long? {
        val appContext = context.applicationContext
        if (!DeviceRegistrationManager(appContext).huntNotificationPreference().enabled) return null
        val client = LocationClient(appContext)
        // requireCurrent picks acquireCurrentFix over acquireFix; a null fix from either one ends
        // the refresh with null.
        val fix = (if (requireCurrent) client.acquireCurrentFix() else client.acquireFix()) ?: return null
        return refresh(sessionToken, DeviceId.get(appContext), fix, api)
    }

    internal suspend fun refresh(
        sessionToken: String,
        installationId: String,
        fix: LocationFix,
        api: FulfillmentApi,
    ): Long? {
        // A fix without an accuracy value is never reported and yields null.
        val accuracy = fix.accuracyM ?: return null
        val result = api.updateHuntPresence(
            sessionToken,
            installationId,
            HuntPresenceRequest(
                latitude = fix.lat,
                longitude = fix.lng,
                accuracyM = accuracy.toDouble(),
                observedAt = fix.observedAt.toString(),
                mockLocation = fix.isMock,
            ),
        )
        // A null here means the server matched no Store, and HuntAlerts treats it the same as a
        // failed refresh.
        return result.storeId
    }
}
