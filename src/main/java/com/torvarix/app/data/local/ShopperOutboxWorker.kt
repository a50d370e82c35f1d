/*
 * Runs as a WorkManager job that drains one user's shopping outbox, but only while that same user
 * is signed in, and maps the drain result onto work results.
 */
package com.torvarix.app.data.local

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.torvarix.app.auth.SessionManager

class ShopperOutboxWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {

    override suspend fun doWork(): Result {
        // A missing user_id input reads as Long.MIN_VALUE and fails the job permanently.
        val userId = inputData.getLong(InputUserId, MissingUserId).takeIf { it != MissingUserId }
            ?: return Result.failure()
        val store = ShopperLocalStore(applicationContext)
        val sessionManager = SessionManager(applicationContext)
        val token = sessionManager.getToken()
        val user = sessionManager.currentUser()
        // With no token, or a different user signed in, pending entries are flagged for sign-in
        // and the job succeeds rather than retrying without a session.
        if (token.isNullOrBlank() || user?.id != userId) {
            store.markAllAuthenticationRequired(userId, "Sign in to sync shopping progress.")
            return Result.success()
        }

        val synchronizer = ShopperOutboxSynchronizer(
            storage = store,
            remote = WorkflowShopperMutationRemote(),
        )
        // AuthenticationRequired counts as success because retrying cannot help until the user
        // signs in again.
        return when (synchronizer.drain(userId, token)) {
            ShopperOutboxSyncResult.Complete,
            ShopperOutboxSyncResult.AuthenticationRequired -> Result.success()
            ShopperOutboxSyncResult.Retry -> Result.retry()
        }
    }

    companion object {
        const val InputUserId = "user_id"
        private const val MissingUserId = Long.MIN_VALUE
    }
}
