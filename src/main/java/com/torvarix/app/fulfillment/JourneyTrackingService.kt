/*
 * A foreground Android service that reports one order's pickup journey to the server. It sends
 * "start", then periodic "update" calls that carry a location fix, and sends "arrive" or "stop"
 * when asked. The companion builds intents that carry the order id and versions, and keeps a
 * per-order disabled flag in shared preferences that blocks automatic starts after a stop.
 * onStartCommand reads the order identity from each intent and keeps at most one coroutine in
 * trackingJob. sendJourney holds an unconfirmed command (action, idempotency key, request) across
 * failures so a later call resends it unchanged, and adopts the versions from every server reply.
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
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.JourneyMutationResult
import com.torvarix.app.data.JourneyRequest
import com.torvarix.app.location.LocationClient
import com.torvarix.app.location.LocationFix
import com.torvarix.app.location.hasFineLocationPermission
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class JourneyTrackingService : Service() {

    companion object {
        private const val ACTION_START = "fulfillment.journey.START"
        private const val ACTION_ARRIVE = "fulfillment.journey.ARRIVE"
        private const val ACTION_STOP = "fulfillment.journey.STOP"
        private const val EXTRA_ORDER_ID = "order_id"
        private const val EXTRA_ORDER_VERSION = "order_version"
        private const val EXTRA_JOURNEY_VERSION = "journey_version"
        private const val NOTIFICATION_ID = 4101
        /**
         * Wait after a send that returned null, before the tracking loop tries again.
         */
        private const val RETRY_MS = 30_000L
        /**
         * Bounds for the server's recommended interval: 10 becomes 30 s, 600 becomes 300 s.
         */
        private const val MIN_UPDATE_SECONDS = 30
        private const val MAX_UPDATE_SECONDS = 300
        private const val TRACKING_PREFERENCES = "fulfillment_location_tracking"
        private const val DISABLED_ORDER_PREFIX = "disabled_order_"
        /**
         * These statuses leave it unclear whether the server applied the request, so the pending
         * command and its key are kept for a resend instead of being cleared.
         */
        private val AMBIGUOUS_HTTP_STATUSES = setOf(408, 425, 429)

        /**
         * Returns without doing anything when permissions are missing or a user stop disabled this
         * order. Otherwise the service starts in the foreground, which the ACTION_START branch
         * backs with startForeground.
         */
        fun startAutomatic(context: Context, order: FulfillmentOrderRecord) {
            if (!hasVisibleJourneyPermissions(context) || automaticTrackingDisabled(context, order.id)) return
            ContextCompat.startForegroundService(context, intent(context, ACTION_START, order))
        }

        fun arrive(context: Context, order: FulfillmentOrderRecord) {
            context.startService(intent(context, ACTION_ARRIVE, order))
        }

        fun stop(context: Context, order: FulfillmentOrderRecord) {
            context.startService(intent(context, ACTION_STOP, order))
        }

        /**
         * Stops the service without telling the server and without setting the disabled flag.
         */
        fun stopLocal(context: Context) {
            context.stopService(Intent(context, JourneyTrackingService::class.java))
        }

        /**
         * Clears the flag first so the check in startAutomatic passes.
         */
        fun resumeAutomatic(context: Context, order: FulfillmentOrderRecord) {
            context.getSharedPreferences(TRACKING_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(DISABLED_ORDER_PREFIX + order.id)
                .apply()
            startAutomatic(context, order)
        }

        fun automaticTrackingDisabled(context: Context, orderId: Long): Boolean =
            context.getSharedPreferences(TRACKING_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(DISABLED_ORDER_PREFIX + orderId, false)

        private fun disableAutomaticTracking(context: Context, orderId: Long) {
            // Ids of zero or below are not stored, matching the service's use of 0 for "no order".
            if (orderId <= 0L) return
            context.getSharedPreferences(TRACKING_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(DISABLED_ORDER_PREFIX + orderId, true)
                .apply()
        }

        private fun intent(
            context: Context,
            action: String,
            order: FulfillmentOrderRecord,
        ): Intent = Intent(context, JourneyTrackingService::class.java)
            .setAction(action)
            .putExtra(EXTRA_ORDER_ID, order.id)
            .putExtra(EXTRA_ORDER_VERSION, order.version)
            .apply { order.journey?.let { putExtra(EXTRA_JOURNEY_VERSION, it.version) } }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; IO suits the network and
     * location calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = FulfillmentApi()
    private lateinit var session: SessionManager
    private lateinit var location: LocationClient

    /**
     * 0 means no order is known yet.
     */
    private var orderId: Long = 0
    private var orderVersion: Int = 0
    private var journeyVersion: Int? = null
    private var trackingJob: Job? = null
    /**
     * These three fields together form the command not yet confirmed by the server; they are set
     * together and cleared together.
     */
    private var pendingJourneyAction: String? = null
    private var pendingJourneyKey: String? = null
    private var pendingJourneyRequest: JourneyRequest? = null

    override fun onCreate() {
        super.onCreate()
        session = SessionManager(this)
        location = LocationClient(this)
        ensureFulfillmentNotificationChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val previousOrderId = orderId
        intent?.let(::updateIdentity)
        // A pending command belongs to the previous order, so it is dropped when the intent
        // switches orders.
        if (previousOrderId != orderId) clearPendingJourneyCommand()
        when (intent?.action) {
            ACTION_START -> {
                startVisible()
                // A repeated START for the same order leaves a running loop alone; a new order or
                // a finished job restarts it.
                if (trackingJob?.isActive != true || previousOrderId != orderId) {
                    startTracking()
                }
            }
            ACTION_ARRIVE -> {
                // The loop is cancelled before being replaced, so only one coroutine sends at a
                // time.
                trackingJob?.cancel()
                trackingJob = scope.launch {
                    sendJourney("arrive")
                    // The service stops after one attempt, whether or not it succeeded.
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                // The flag is set before the send, so automatic starts stay blocked for this order
                // even if the stop call fails.
                disableAutomaticTracking(this, orderId)
                trackingJob?.cancel()
                trackingJob = scope.launch {
                    sendJourney("stop")
                    stopSelf()
                }
            }
            else -> if (orderId == 0L) stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        trackingJob?.cancel()
        // Cancelling the scope ends any send still in flight.
        scope.cancel()
        super.onDestroy()
    }

    private fun startTracking() {
        trackingJob?.cancel()
        trackingJob = scope.launch {
            // A tracking run begins the journey with "start"; once the server has it, updates follow.
            var action = "start"
            // The loop also ends once orderId is not positive.
            while (isActive && orderId > 0L) {
                val result = sendJourney(action)
                // Nothing was confirmed, so the action stays "start" until the first success; the
                // resend reuses the pending request and key.
                if (result == null) {
                    delay(RETRY_MS)
                } else {
                    action = "update"
                    if (result.status in journeyTerminalOrderStatuses) {
                        stopSelf()
                        return@launch
                    }
                    // For example, 45 recommended seconds waits 45,000 ms, and 5 waits 30,000 ms.
                    delay(
                        result.journey.recommendedUpdateSeconds
                            .coerceIn(MIN_UPDATE_SECONDS, MAX_UPDATE_SECONDS) * 1_000L
                    )
                }
            }
        }
    }

    private suspend fun sendJourney(action: String): JourneyMutationResult? {
        // Without a session token the service stops and nothing is sent.
        val token = session.token ?: run {
            stopSelf()
            return null
        }
        val hasLocation = hasFineLocationPermission(this)
        // Only start and update need coordinates; arrive and stop are sent without a fix.
        val needsFix = action == "start" || action == "update"
        if (!hasLocation && needsFix) {
            stopSelf()
            return null
        }

        // A resend of the same action reuses the stored request, including its original capturedAt
        // and fix, together with the same key.
        val isNewCommand = pendingJourneyAction != action ||
            pendingJourneyKey == null ||
            pendingJourneyRequest == null
        if (isNewCommand) {
            val currentFix = if (hasLocation && needsFix) location.acquireFix() else null
            // No fix means no pending state is stored, so the next call builds a fresh command.
            if (currentFix == null && needsFix) return null
            pendingJourneyAction = action
            pendingJourneyKey = FulfillmentApi.newIdempotencyKey()
            pendingJourneyRequest = request(action, currentFix)
        }

        val key = pendingJourneyKey ?: return null
        var attemptRequest = pendingJourneyRequest ?: return null
        return try {
            // On success the reply's versions become the expected versions for the next request.
            api.journey(token, orderId, attemptRequest, key)
                .also { result ->
                    orderVersion = result.orderVersion
                    journeyVersion = result.journey.version
                    clearPendingJourneyCommand()
                }
        } catch (error: ApiException) {
            if (error.status == 409) {
                // Version conflict: refresh the order, then retry once with its current versions.
                runCatching { api.order(token, orderId) }.getOrNull()?.also(::syncVersions)?.let { order ->
                    if (journeyActionReflected(action, attemptRequest, order)) {
                        clearPendingJourneyCommand()
                        if (order.status in journeyTerminalOrderStatuses) stopSelf()
                        return order.asJourneyResult()
                    }
                    // The action, fix and timestamp stay the same and only the expected versions
                    // change; the body differs, so a new key is made.
                    attemptRequest = attemptRequest.copy(
                        expectedOrderVersion = order.version,
                        expectedJourneyVersion = order.journey?.version,
                    )
                    pendingJourneyRequest = attemptRequest
                    pendingJourneyKey = FulfillmentApi.newIdempotencyKey()
                    val retryKey = pendingJourneyKey ?: return null
                    return try {
                        api.journey(token, orderId, attemptRequest, retryKey)
                            .also { result ->
                                orderVersion = result.orderVersion
                                journeyVersion = result.journey.version
                                clearPendingJourneyCommand()
                            }
                    } catch (retryError: ApiException) {
                        val retryStatus = retryError.status
                        // Same clearing rule as the first attempt.
                        if (retryStatus != null && retryStatus !in AMBIGUOUS_HTTP_STATUSES && retryStatus < 500) {
                            clearPendingJourneyCommand()
                        }
                        null
                    } catch (_: Exception) {
                        null
                    }
                }
                null
            } else {
                // A definite client error such as 400 drops the command. A 408, 425 or 429, any
                // status of 500 or above, or a null status keeps it for a resend.
                if (error.status != null && error.status !in AMBIGUOUS_HTTP_STATUSES && error.status < 500) {
                    clearPendingJourneyCommand()
                }
                // Only this non-409 path stops the service on these statuses.
                if (error.status in setOf(401, 403, 404, 410)) stopSelf()
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun clearPendingJourneyCommand() {
        pendingJourneyAction = null
        pendingJourneyKey = null
        pendingJourneyRequest = null
    }

    private fun FulfillmentOrderRecord.asJourneyResult(): JourneyMutationResult? =
        journey?.let { JourneyMutationResult(id, version, status, it) }

    /**
     * Expected versions come from the held fields; without a fix the coordinates are null and
     * isMock is false.
     */
    private fun request(action: String, fix: LocationFix?) = JourneyRequest(
        action = action,
        expectedOrderVersion = orderVersion,
        expectedJourneyVersion = journeyVersion,
        capturedAt = Instant.now().toString(),
        latitude = fix?.lat,
        longitude = fix?.lng,
        accuracyM = fix?.accuracyM,
        isMock = fix?.isMock ?: false,
    )

    private fun syncVersions(order: FulfillmentOrderRecord) {
        orderVersion = order.version
        journeyVersion = order.journey?.version
    }

    private fun updateIdentity(intent: Intent) {
        // Missing extras keep the current values, so an intent without a journey version never
        // resets it to null.
        orderId = intent.getLongExtra(EXTRA_ORDER_ID, orderId)
        orderVersion = intent.getIntExtra(EXTRA_ORDER_VERSION, orderVersion)
        journeyVersion = intent.intExtraOrNull(EXTRA_JOURNEY_VERSION) ?: journeyVersion
    }

    private fun startVisible() {
        // The location foreground type is passed on Q and later, and 0 before that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Distinct request codes 11 and 12 keep the two service PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes their extras with the versions held when the notification
        // is built.
        val arrive = PendingIntent.getService(
            this,
            11,
            serviceIntent(ACTION_ARRIVE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            12,
            serviceIntent(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, "fulfillment_journey")
            .setSmallIcon(R.drawable.ic_launcher_treasure)
            .setContentTitle("Treasure Hunt pickup tracking")
            .setContentText("Tracking location for your active Runner pickup")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "I'm here", arrive)
            .addAction(0, "Stop", stop)
            .build()
    }

    /**
     * Mirrors the companion's intent() but reads the order id and versions from the service's own
     * fields.
     */
    private fun serviceIntent(action: String): Intent = Intent(this, JourneyTrackingService::class.java)
        .setAction(action)
        .putExtra(EXTRA_ORDER_ID, orderId)
        .putExtra(EXTRA_ORDER_VERSION, orderVersion)
        .apply { journeyVersion?.let { putExtra(EXTRA_JOURNEY_VERSION, it) } }
}
