/*
 * Runs app-wide startup: initializes observability and HTTP, then, if a user is stored, does
 * local-store recovery and sync scheduling on a background IO coroutine.
 */
package com.torvarix.app

import android.app.Application
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiHttp
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.data.local.ShopperSyncScheduler
import com.torvarix.app.observability.Observability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TreasureHuntApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling this scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Observability.initialize(this)
        ApiHttp.initialize(this)
        // Returns early when no user is saved or the saved profile fails to decode.
        val user = SessionManager(this).currentUser() ?: return
        val userId = user.id
        // One coroutine runs both steps, so sync is enqueued only after
        // resumeAuthenticationRequired returns.
        applicationScope.launch {
            ShopperLocalStore(this@TreasureHuntApp).resumeAuthenticationRequired(userId)
            ShopperSyncScheduler.enqueue(this@TreasureHuntApp, userId)
        }
    }
}
