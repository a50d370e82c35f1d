package com.torvarix.app.data.local

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * Schedules one outbox drain for a user once the device has a network. A newer request replaces
 * a waiting or running one, so the drain always starts after the latest queued change.
 */
object ShopperSyncScheduler {
    fun enqueue(context: Context, userId: Long) {
        val request = OneTimeWorkRequestBuilder<ShopperOutboxWorker>()
            .setInputData(workDataOf(ShopperOutboxWorker.InputUserId to userId))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("shopper-outbox-$userId", ExistingWorkPolicy.REPLACE, request)
    }
}
