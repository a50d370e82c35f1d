/*
 * Keeps a runner's presence at one store fresh from a foreground service. Each start intent
 * supplies the store id, presence version and capacity, then a single coroutine loop sends
 * heartbeat presence updates and, after each success, refreshes assignment alerts. The check-out
 * action from the notification sends a check_out update instead and stops the service. The store
 * id, version, capacity and idempotency keys are shared between onStartCommand and coroutines on
 * the IO dispatcher. A 409 conflict is resolved by reading the runner profile and adopting the
 * server's presence version.
 */
package com.torvarix.app.fulfillment

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.torvarix.app.MainActivity
import com.torvarix.app.R
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.RunnerPresenceRequest
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RunnerHeartbeatService : Service() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later starts
     * can still launch work; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = FulfillmentApi()
    private lateinit var session: com.torvarix.app.auth.SessionManager
    private var storeId = 0L
    /**
     * Sent as expectedVersion on every update, and onStartCommand only ever raises it: held 7 with
     * an intent carrying 5 stays 7.
     */
    private var presenceVersion = 0
    private var capacity = 1
    /**
     * Each key is reused for retries of the same request until a handled response clears it, so a
     * resent update carries the key of the failed attempt.
     */
    private var checkOutKey: String? = null
    private var heartbeatKey: String? = null

    override fun onCreate() {
        super.onCreate()
        session = com.torvarix.app.auth.SessionManager(this)
        ensureFulfillmentNotificationChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent keeps the value already held.
        storeId = intent?.getLongExtra(EXTRA_STORE_ID, storeId) ?: storeId
        presenceVersion = maxOf(presenceVersion, intent?.getIntExtra(EXTRA_VERSION, presenceVersion) ?: presenceVersion)
        capacity = intent?.getIntExtra(EXTRA_CAPACITY, capacity) ?: capacity
        // Runs before any early return because a service started through startForegroundService
        // must enter the foreground promptly; rebuilding the notification also stamps the current
        // values into its Check out intent.
        startVisible()
        if (storeId == 0L) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_CHECK_OUT) {
            scope.launch { checkOutAndStop() }
            return START_NOT_STICKY
        }
        // Cancels only the running children, so the old heartbeat loop ends and exactly this new
        // one runs, while the scope itself stays usable.
        scope.coroutineContext.cancelChildrenCompat()
        scope.launch {
            while (isActive) {
                val ok = heartbeat()
                // A successful beat waits 45000 ms before the next one; a failed one waits 15000
                // ms.
                delay(if (ok) HEARTBEAT_MS else RETRY_MS)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        RunnerAssignmentAlerts.forgetActiveStore(this)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The system calls this when the foreground service type's allowed running time is used up.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    private suspend fun checkOutAndStop() {
        val token = session.token ?: run {
            stopSelf()
            return
        }
        if (storeId == 0L) {
            stopSelf()
            return
        }
        // Reuses the pending check-out key, if any, from an earlier failed attempt.
        val key = checkOutKey ?: FulfillmentApi.newIdempotencyKey().also { checkOutKey = it }
        try {
            api.updatePresence(token, RunnerPresenceRequest("check_out", storeId, available = false, capacity = capacity, expectedVersion = presenceVersion), key)
        } catch (error: ApiException) {
            // Any status other than a version conflict gives up without retrying.
            if (error.status != 409) {
                stopSelf()
                return
            }
            // Presence changed on the server: retry the check-out against its current state.
            runCatching {
                // A failure in this retry is swallowed by runCatching, so control still reaches
                // the key reset and stopSelf below.
                val profile = api.runnerProfile(token)
                val presence = profile.presence?.takeIf { it.storeId == storeId }
                // Retries only if the server still shows the runner active at this store, using
                // the server's capacity and version instead of the local ones.
                if (presence != null && presence.status !in setOf("off_shift", "checked_out", "expired")) {
                    val retryKey = FulfillmentApi.newIdempotencyKey()
                    checkOutKey = retryKey
                    api.updatePresence(token, RunnerPresenceRequest("check_out", storeId, available = false, capacity = presence.capacity, expectedVersion = presence.version), retryKey)
                }
            }
        } catch (error: Exception) {
            stopSelf()
            return
        }
        checkOutKey = null
        stopSelf()
    }

    private suspend fun heartbeat(): Boolean {
        val token = session.token ?: run {
            stopSelf()
            return false
        }
        val body = RunnerPresenceRequest("heartbeat", storeId, available = true, capacity = capacity, expectedVersion = presenceVersion)
        val key = heartbeatKey ?: FulfillmentApi.newIdempotencyKey().also { heartbeatKey = it }
        return try {
            val presence = api.updatePresence(token, body, key)
            // The returned version becomes expectedVersion for the next beat.
            presenceVersion = presence.version
            heartbeatKey = null
            checkAssignments(token)
            true
        } catch (error: ApiException) {
            when (error.status) {
                401, 403, 404 -> {
                    stopSelf()
                    false
                }
                409 -> {
                    // A failed profile read also counts as no presence and stops the service.
                    val presence = runCatching { api.runnerProfile(token).presence }
                        .getOrNull()
                        ?.takeIf { it.storeId == storeId }
                    if (presence == null || presence.status in setOf("off_shift", "checked_out", "expired")) {
                        stopSelf()
                        false
                    } else {
                        // Adopting the server's version lets the next beat succeed; returning true
                        // waits the full heartbeat interval.
                        presenceVersion = presence.version
                        heartbeatKey = null
                        true
                    }
                }
                else -> false
            }
        } catch (error: Exception) {
            false
        }
    }

    private suspend fun checkAssignments(token: String) {
        RunnerAssignmentAlerts.rememberActiveStore(this, storeId)
        RunnerAssignmentAlerts.refresh(this, token, api, storeId)
    }

    private fun startVisible() {
        // The data sync foreground type is passed only on Android Q and later; 0 is passed below
        // that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
    }

    private fun notification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
        // Distinct request codes (1 and 21) keep the two pending intents separate, and
        // FLAG_UPDATE_CURRENT replaces the extras each time the notification is rebuilt.
        val openPending = PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stopIntent = Intent(this, RunnerHeartbeatService::class.java)
            .setAction(ACTION_CHECK_OUT)
            .putExtra(EXTRA_STORE_ID, storeId)
            .putExtra(EXTRA_VERSION, presenceVersion)
            .putExtra(EXTRA_CAPACITY, capacity)
        val stopPending = PendingIntent.getService(this, 21, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, "runner_presence")
            .setSmallIcon(R.drawable.ic_launcher_treasure)
            .setContentTitle("Runner mode is active")
            .setContentText("Keeping availability fresh and checking for assignments")
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Check out", stopPending)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 4102
        private const val EXTRA_STORE_ID = "store_id"
        private const val EXTRA_VERSION = "presence_version"
        private const val HEARTBEAT_MS = 45_000L
        private const val RETRY_MS = 15_000L
        private const val ACTION_CHECK_OUT = "fulfillment.runner.CHECK_OUT"
        private const val EXTRA_CAPACITY = "capacity"

        fun start(context: Context, storeId: Long, version: Int, capacity: Int) {
            ContextCompat.startForegroundService(context, Intent(context, RunnerHeartbeatService::class.java).putExtra(EXTRA_STORE_ID, storeId).putExtra(EXTRA_VERSION, version).putExtra(EXTRA_CAPACITY, capacity))
        }

        /**
         * Stops without sending a check_out update; only onDestroy's cleanup runs.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RunnerHeartbeatService::class.java))
        }
    }
}

/**
 * Cancels each child of this context's Job but not the Job itself, and does nothing when the
 * context has no Job.
 */
internal fun CoroutineContext.cancelChildrenCompat() {
    val job = this[Job] ?: return
    for (child in job.children) {
        child.cancel()
    }
}
