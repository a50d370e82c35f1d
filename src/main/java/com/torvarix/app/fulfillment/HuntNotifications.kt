/*
 * Builds and posts Hunt notifications. The resolve functions check that a server notification
 * record matches the fetched hunt record and turn the pair into title and body text, or return
 * null when any check fails. postHuntNotification then creates the channel, wires a deep link into
 * MainActivity and posts under the given id. Alerts and update notifications each have their own
 * channel id and id base constant.
 */
package com.torvarix.app.fulfillment

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.torvarix.app.MainActivity
import com.torvarix.app.R
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.NotificationRecord

const val HUNT_ALERT_CHANNEL_ID = "hunt_alerts"
internal const val HUNT_NOTIFICATION_BASE = 30000

const val HUNT_UPDATE_CHANNEL_ID = "hunt_updates"
internal const val HUNT_UPDATE_NOTIFICATION_BASE = 40000

/**
 * The hunt id forms the URI path, and postHuntNotification sends this URI as the intent data to
 * MainActivity.
 */
fun huntDeepLink(huntId: Long): String = "treasurehunter://hunts/$huntId"

fun resolveHuntAlert(
    notification: NotificationRecord,
    hunt: HuntRecord,
    preference: HuntNotificationPreference,
    presenceStoreId: Long?,
): HuntAlertContent? {
    // A notification without a Store id can never match presence, so it yields no alert.
    val presenceTargetStoreId = notification.storeId ?: return null
    val isNewHuntAtPresenceStore = notification.eventType == "hunt_available" &&
        notification.eventCategory == "hunt_available" &&
        notification.resourceType == "hunt" &&
        notification.resourceId == hunt.id &&
        hunt.status == "open" &&
        hunt.storeId == presenceTargetStoreId
    // presenceStoreId must equal the notification's Store; a null presence, meaning the device is
    // in no Store, fails this check and suppresses the alert.
    if (!isNewHuntAtPresenceStore || !preference.enabled || presenceStoreId != presenceTargetStoreId) return null

    val storeName = hunt.storeName.ifBlank { "your Store" }
    // Falls back from query text to title to a fixed phrase; blank counts the same as empty, so
    // whitespace-only text also falls through.
    val itemDescription = hunt.queryText.ifBlank { hunt.title }.ifBlank { "an item" }
    // Shows the larger of the two point fields and never goes below zero: rewardPoints 0 and
    // points 25 give 25, and two negative values give 0.
    val points = hunt.rewardPoints.coerceAtLeast(hunt.points).coerceAtLeast(0)
    return HuntAlertContent(
        huntId = hunt.id,
        title = "New Hunt at $storeName",
        body = "Find $itemDescription · $points points",
    )
}

fun resolveHuntSubmissionAlert(
    notification: NotificationRecord,
    hunt: HuntRecord,
): HuntSubmissionAlertContent? {
    // Only the hunt's owner gets this alert, and only while the hunt is still open.
    val isPurchaserFindSubmission = notification.eventType == "hunt_submission_received" &&
        notification.eventCategory == "hunt_submission_received" &&
        notification.resourceType == "hunt" &&
        notification.resourceId == hunt.id &&
        hunt.isOwner && hunt.status == "open"
    if (!isPurchaserFindSubmission) return null

    val itemDescription = hunt.queryText.ifBlank { hunt.title }.ifBlank { "your item" }
    val storeName = hunt.storeName.ifBlank { "the Store" }
    return HuntSubmissionAlertContent(
        huntId = hunt.id,
        title = "A hunter found $itemDescription",
        body = "Tap to review the finding at $storeName",
    )
}

internal fun postHuntNotification(
    context: Context,
    channelId: String,
    channelName: String,
    channelDescription: String,
    notificationId: Int,
    huntId: Long,
    title: String,
    body: String,
    category: String,
) {
    val appContext = context.applicationContext
    // On API 33 and up, a missing POST_NOTIFICATIONS permission makes the call return silently
    // with nothing posted.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

    val manager = appContext.getSystemService(NotificationManager::class.java)
    // Creating a channel whose id already exists is allowed and only refreshes its name and
    // description, so this runs on every post.
    manager.createNotificationChannel(
        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = channelDescription
        },
    )

    val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(huntDeepLink(huntId)))
        .setClass(appContext, MainActivity::class.java)
    // Using the notification id as the request code keeps one PendingIntent per notification slot,
    // and FLAG_UPDATE_CURRENT refreshes it when the same slot is posted again.
    val deepLinkPendingIntent = PendingIntent.getActivity(
        appContext,
        notificationId,
        deepLinkIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(appContext, channelId)
        .setSmallIcon(R.drawable.ic_launcher_treasure)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(deepLinkPendingIntent)
        .setAutoCancel(true)
        .setCategory(category)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .build()
    NotificationManagerCompat.from(appContext).notify(notificationId, notification)
}
