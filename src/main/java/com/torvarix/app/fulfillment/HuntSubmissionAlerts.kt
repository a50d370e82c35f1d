/*
 * Turns a backend notification into a local alert on the hunt_updates channel. The alert's id is
 * derived from the hunt id.
 */
package com.torvarix.app.fulfillment

import android.content.Context
import androidx.core.app.NotificationCompat
import com.torvarix.app.data.WorkflowApi

object HuntSubmissionAlerts {
    /**
     * Hunts with the same huntId modulo 10,000 share an id, so a newer alert replaces the older
     * one. For example, huntId 12345 gives base + 2345, and a negative huntId gives a negative
     * offset.
     */
    fun notificationId(huntId: Long): Int = HUNT_UPDATE_NOTIFICATION_BASE + (huntId % 10_000).toInt()

    suspend fun resolveAndNotify(
        context: Context,
        sessionToken: String,
        notificationId: Long,
        api: WorkflowApi = WorkflowApi(),
    ): Boolean {
        val appContext = context.applicationContext
        // Exceptions from either API call reach the caller.
        val backendNotification = api.notification(sessionToken, notificationId)
        // Returns false when the notification names no resource. It also returns false if
        // resolveHuntSubmissionAlert gives no content.
        val huntId = backendNotification.resourceId ?: return false
        val hunt = api.hunt(sessionToken, huntId)
        val content = resolveHuntSubmissionAlert(backendNotification, hunt) ?: return false
        notify(appContext, content)
        return true
    }

    fun notify(context: Context, content: HuntSubmissionAlertContent) {
        postHuntNotification(
            context = context,
            channelId = "hunt_updates",
            channelName = "Hunt updates",
            channelDescription = "Findings to review on Hunts you opened",
            notificationId = notificationId(content.huntId),
            huntId = content.huntId,
            title = content.title,
            body = content.body,
            category = NotificationCompat.CATEGORY_SOCIAL,
        )
    }
}
