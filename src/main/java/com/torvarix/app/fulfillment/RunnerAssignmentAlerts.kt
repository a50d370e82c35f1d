/*
 * Posts and withdraws Android notifications for batches offered to the signed-in runner. refresh
 * fetches the runner's batches, keeps the ids with status "offered" for the active store, and
 * compares them, under a mutex, with the snapshot saved in private shared preferences. It then
 * cancels alerts for ids handed to expiredRunnerAssignmentIDs, saves the new snapshot and calls
 * notify for each id from newRunnerAssignmentIDs. notificationId maps each batch id to the
 * notification slot that both posting and cancelling use.
 */
package com.torvarix.app.fulfillment

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.torvarix.app.MainActivity
import com.torvarix.app.R
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.PickBatchRecord
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RunnerAssignmentAlerts {
    private const val PREFS = "runner_assignment_notifications"
    private const val OFFERED_BATCH_IDS = "offered_batch_ids"
    private const val ACTIVE_STORE_ID = "active_store_id"
    private const val NOTIFICATION_BASE = 20000
    /**
     * Without this lock, two overlapping refreshes could read the same old snapshot and both post
     * alerts for the same offer.
     */
    private val lock = Mutex()

    fun rememberActiveStore(context: Context, storeId: Long) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putLong(ACTIVE_STORE_ID, storeId) }
    }

    fun forgetActiveStore(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { remove(ACTIVE_STORE_ID) }
    }

    /**
     * Refreshes this Runner's current offers and notifies only offers not present in
     * the previous stored snapshot. Alerts of offers that are no longer offered are
     * cancelled. Returns the number of new offers.
     */
    suspend fun refresh(
        context: Context,
        sessionToken: String,
        api: FulfillmentApi,
        storeId: Long? = null,
    ): Int {
        val appContext = context.applicationContext
        // A failed or null fetch returns 0 and leaves the snapshot untouched, so existing alerts
        // stay up.
        val runnerBatches = runCatching { api.runnerBatches(sessionToken) }.getOrNull() ?: return 0
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An explicit storeId wins; a stored 0 counts as no store, and then offers from every
        // store are kept.
        val activeStoreId = storeId ?: prefs.getLong(ACTIVE_STORE_ID, 0L).takeIf { it != 0L }
        val currentOffers = runnerBatches
            .asSequence()
            .filter { it.status == "offered" && (activeStoreId == null || it.storeId == activeStoreId) }
            .map(PickBatchRecord::id)
            .toSet()
        // Only the network call runs outside the lock; the read, compare and write of the snapshot
        // are serialized.
        return lock.withLock {
            // Ids are stored as strings because SharedPreferences only holds string sets; entries
            // that do not parse are dropped.
            val previousOffers = prefs.getStringSet(OFFERED_BATCH_IDS, emptySet())
                .orEmpty()
                .mapNotNull(String::toLongOrNull)
                .toSet()
            val newOffers = newRunnerAssignmentIDs(
                currentOffers,
                previousOffers,
            )
            expiredRunnerAssignmentIDs(
                currentOffers,
                previousOffers,
            ).forEach { expiredBatchId ->
                NotificationManagerCompat.from(appContext)
                    .cancel(notificationId(expiredBatchId))
            }
            // The snapshot is saved before posting, so an offer whose notify is skipped still
            // counts as seen and is not alerted on later refreshes.
            prefs.edit {
                putStringSet(OFFERED_BATCH_IDS, currentOffers.map(Long::toString).toSet())
            }
            newOffers.forEach { batchId -> notify(appContext, batchId) }
            newOffers.size
        }
    }

    fun notify(context: Context, batchId: Long) {
        val appContext = context.applicationContext
        // On Android 13 and later, a missing notification permission makes this return silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ensureFulfillmentNotificationChannels(appContext)
        val deepLink = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("treasurehunter://fulfillment/runner"),
        ).setClass(appContext, MainActivity::class.java)
        // The request code follows the batch id, for example 42 gives 42. With
        // FLAG_UPDATE_CURRENT, a matching pending intent is updated rather than duplicated.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            (batchId % Int.MAX_VALUE).toInt(),
            deepLink,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(appContext, "runner_assignments")
            .setSmallIcon(R.drawable.ic_launcher_treasure)
            .setContentTitle("New Runner assignment")
            .setContentText("Open Treasure Hunt to review the offer.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(appContext).notify(notificationId(batchId), notification)
    }

    /**
     * For example, 12345 gives 20000 + 2345 = 22345. Ids that differ by 10,000 share a slot, and
     * negative ids land below 20000, so -3 gives 19997.
     */
    fun notificationId(batchId: Long): Int =
        NOTIFICATION_BASE + (batchId % 10_000L).toInt()
}
