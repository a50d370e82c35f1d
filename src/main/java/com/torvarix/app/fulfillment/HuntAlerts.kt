/*
 * Fetches a server notification and its hunt, refreshes the device's Store presence, and posts a
 * local Hunt alert only when every check passes. resolveAndNotify returns false at the first
 * failed step: the preference is off, the notification has no resource id, there is no presence
 * Store, or resolveHuntAlert rejects the pair. notify and notificationId can also be called on
 * their own to post content that is already built.
 */
package com.torvarix.app.fulfillment

import android.content.Context

import androidx.core.app.NotificationCompat

import com.torvarix.app.data.WorkflowApi

object HuntAlerts {
    suspend fun resolveAndNotify(
        context: Context,
        sessionToken: String,
        notificationId: Long,
        api: WorkflowApi = WorkflowApi(),
    ): Boolean {
        val appContext = context.applicationContext
        val preferenceManager = DeviceRegistrationManager(appContext)
        if (!preferenceManager.huntNotificationPreference().enabled) return false
        val notification = api.notification(sessionToken, notificationId)
        val huntId = notification.resourceId ?: return false
        val hunt = api.hunt(sessionToken, huntId)
        // Presence comes from a current location fix, and the alert is posted only if the server
        // places the device in the notification's Store.
        val presentStoreId = HuntPresenceReporter.refresh(appContext, sessionToken, requireCurrent = true) ?: return false
        val alert = resolveHuntAlert(
            notification = notification,
            hunt = hunt,
            preference = preferenceManager.huntNotificationPreference(),
            presenceStoreId = presentStoreId,
        ) ?: return false
        notify(appContext, alert)
        return true
    }

    fun notify(context: Context, content: HuntAlertContent) {
        postHuntNotification(
            context = context,
            channelId = HUNT_ALERT_CHANNEL_ID,
            channelName = "Hunt alerts",
            channelDescription = "Alerts for new item Hunts at the Store you are currently inside",
            notificationId = notificationId(content.huntId),
            huntId = content.huntId,
            title = content.title,
            body = content.body,
            category = NotificationCompat.CATEGORY_RECOMMENDATION,
        )
    }

    /**
     * Maps a hunt id into the alert id range above HUNT_NOTIFICATION_BASE: hunt 123456 gives 3456
     * + 30000 = 33456. Ids that differ by a multiple of 10000 share one slot, so a later post
     * replaces the earlier one.
     */
    fun notificationId(huntId: Long): Int = (huntId % 10000).toInt() + HUNT_NOTIFICATION_BASE
}
