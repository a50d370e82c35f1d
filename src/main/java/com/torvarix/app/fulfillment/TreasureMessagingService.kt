/*
 * Receives push-token updates and data-message wakeups, and turns each into background work on a
 * shared IO coroutine scope. A new token is recorded and then a device registration sync is
 * launched. A wakeup is parsed from the message data and requires a stored session token. Its
 * event category then selects which alert helper fetches details and notifies. Failures inside the
 * launched work are swallowed by runCatching.
 */
package com.torvarix.app.fulfillment

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Firebase delivers the opaque push wakeup here. Registration tokens and
 * wakeup payloads are never written to Logcat.
 */
class TreasureMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        handleRegistrationToken(token)
    }

    fun onRegistered(token: String) {
        handleRegistrationToken(token)
    }

    private fun handleRegistrationToken(token: String) {
        // Blank tokens are dropped before anything is recorded or synced.
        if (token.isBlank()) return
        // The token is recorded synchronously, before the background sync is launched.
        DeviceRegistrationManager.recordPushToken(this, token)
        // The application context, not the service, is captured for the work that outlives this
        // call.
        val context = applicationContext
        val registrationManager = DeviceRegistrationManager(context)
        scope.launch {
            runCatching { registrationManager.sync() }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data that does not parse into a wakeup is ignored.
        val wakeup = FulfillmentPushWakeup.from(message.data) ?: return
        val session = SessionManager(this)
        // Without a session token nothing is fetched or shown.
        val token = session.token ?: return
        val context = applicationContext
        // A category matching none of the three constants falls through with no action.
        when (wakeup.eventCategory) {
            HUNT_AVAILABLE_CATEGORY ->
                scope.launch {
                    runCatching {
                        HuntAlerts.resolveAndNotify(
                            context = context,
                            sessionToken = token,
                            notificationId = wakeup.notificationId,
                            api = WorkflowApi(),
                        )
                    }
                }
            HUNT_SUBMISSION_CATEGORY ->
                scope.launch {
                    runCatching {
                        HuntSubmissionAlerts.resolveAndNotify(
                            context = context,
                            sessionToken = token,
                            notificationId = wakeup.notificationId,
                            api = WorkflowApi(),
                        )
                    }
                }

            // Unlike the hunt branches, this refresh does not use the wakeup's notification id.
            RUNNER_ASSIGNMENT_CATEGORY ->
                scope.launch {
                    runCatching {
                        RunnerAssignmentAlerts.refresh(
                            context = context,
                            sessionToken = token,
                            api = FulfillmentApi(),
                        )
                    }
                }
        }
    }

    private companion object {
        const val HUNT_AVAILABLE_CATEGORY = "hunt_available"
        const val HUNT_SUBMISSION_CATEGORY = "hunt_submission_received"
        const val RUNNER_ASSIGNMENT_CATEGORY = "runner_assignment"
    }
}
