/*
 * Runs a location-typed foreground service that keeps asking HuntPresenceReporter to refresh while
 * hunt notifications are enabled, a session token exists and fine location is granted.
 * startIfEligible checks the preference and both permissions before starting the service. onCreate
 * then creates the channel and enters the foreground, and onStartCommand launches the heartbeat
 * loop. The loop waits 45 seconds after a successful refresh and 15 seconds after a thrown one,
 * and stops the service itself once any condition lapses. stop or onDestroy ends it, cancelling
 * the loop and the IO scope.
 */
package com.torvarix.app.fulfillment

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.torvarix.app.MainActivity
import com.torvarix.app.R
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.location.hasFineLocationPermission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HuntPresenceService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, which lives until
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeat: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
        // Done in onCreate so it happens once per service instance, before any heartbeat is
        // launched.
        ServiceCompat.startForeground(
            this,
            HUNT_PRESENCE_NOTIFICATION_ID,
            foregroundNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command replaces the previous loop, so repeated starts leave only the newest
        // heartbeat going.
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive) {
                // The preference, token and permission are re-read on every pass, so losing any of
                // them ends the service within one interval.
                val enabled = DeviceRegistrationManager(this@HuntPresenceService)
                    .huntNotificationPreference()
                    .enabled
                val token = SessionManager(this@HuntPresenceService).getToken()
                if (!enabled || token.isNullOrBlank() || !hasFineLocationPermission(this@HuntPresenceService)) {
                    // stopSelf does not end this coroutine by itself, so break is needed to leave
                    // the loop without another refresh.
                    stopSelf()
                    break
                }
                // Any exception thrown by refresh becomes a failed result, so the loop keeps
                // running.
                val result = runCatching {
                    HuntPresenceReporter.refresh(
                        this@HuntPresenceService,
                        token,
                        false,
                    )
                }
                // Retry sooner after a failed refresh.
                delay(
                    if (result.isSuccess) {
                        HUNT_PRESENCE_REFRESH_MILLIS
                    } else {
                        HUNT_PRESENCE_RETRY_MILLIS
                    },
                )
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
        // may then get a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        heartbeat?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Unlike the loop, this does not check the session token, but the loop stops the service
         * on its first pass if the token is missing or blank.
         */
        fun startIfEligible(context: Context) {
            val app = context.applicationContext
            val enabled = DeviceRegistrationManager(app).huntNotificationPreference().enabled
            if (!enabled || !hasFineLocationPermission(app) || !hasNotificationPermission(app)) {
                return
            }
            ContextCompat.startForegroundService(
                app,
                Intent(app, HuntPresenceService::class.java),
            )
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            app.stopService(Intent(app, HuntPresenceService::class.java))
        }

        private fun hasNotificationPermission(context: Context): Boolean {
            // Below Android 13 there is no runtime notification permission, so the check passes.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Runs on every onCreate, and re-creating an existing channel id does not reset the user's
         * channel settings.
         */
        private fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                HUNT_PRESENCE_CHANNEL_ID,
                "Hunt availability",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Visible while Treasure Hunt checks whether you are inside a Store"
            }
            manager.createNotificationChannel(channel)
        }

        private fun foregroundNotification(context: Context): Notification {
            // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE keeps other apps
            // from changing the wrapped intent.
            val intent = PendingIntent.getActivity(
                context,
                HUNT_PRESENCE_NOTIFICATION_ID,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // setOngoing keeps the notification from being swiped away. Low priority and
            // only-alert-once keep it quiet on repeated posts.
            return NotificationCompat.Builder(context, HUNT_PRESENCE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_treasure)
                .setContentTitle("Nearby Hunt alerts are active")
                .setContentText("Checking whether you're inside a Store")
                .setContentIntent(intent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }
}
