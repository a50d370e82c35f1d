/*
 * Gets the device's location through the fused location provider and turns it into a LocationFix.
 * Both public methods return null unless hasFineLocationPermission passes. They then try a
 * high-accuracy current fix, then a balanced-power one, each limited by its own timeout. Only
 * acquireFix then falls back to the cached last location, and accepts it only when it is recent
 * and precise enough.
 */
package com.torvarix.app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.SystemClock
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.torvarix.app.util.awaitResult
import java.time.Instant
import kotlinx.coroutines.withTimeoutOrNull

class LocationClient(private val context: Context) {

    private val fused: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    /** Prefers a fresh fix; falls back to a bounded last-known location. Null on deny/timeout. */
    @SuppressLint("MissingPermission")
    suspend fun acquireFix(): LocationFix? {
        if (!hasFineLocationPermission(context)) return null

        // Each attempt can wait up to FIX_TIMEOUT_MS, so reaching the fallback can take about 20
        // seconds.
        currentLocation(Priority.PRIORITY_HIGH_ACCURACY)?.let { return it.toFix() }
        currentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY)?.let { return it.toFix() }

        val last = runCatching { fused.lastLocation.awaitResult() }.getOrNull() ?: return null
        // Age is measured on the monotonic elapsed-realtime clock, which wall-clock changes do not
        // affect. For example, a 90_000_000_000 ns gap gives 90_000 ms, which is inside the
        // 120_000 ms limit.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - last.elapsedRealtimeNanos) / 1_000_000
        // A location that reports no accuracy is rejected rather than assumed good.
        val accuracyOk = last.hasAccuracy() && last.accuracy <= MAX_LAST_LOCATION_ACCURACY_M
        return if (ageMs < MAX_LAST_LOCATION_AGE_MS && accuracyOk) last.toFix() else null
    }

    /** Current location only. Never falls back to cached location. */
    @SuppressLint("MissingPermission")
    suspend fun acquireCurrentFix(): LocationFix? {
        if (!hasFineLocationPermission(context)) return null

        currentLocation(Priority.PRIORITY_HIGH_ACCURACY)?.let { return it.toFix() }
        currentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY)?.let { return it.toFix() }
        return null
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(priority: Int): Location? {
        val token = CancellationTokenSource()
        return try {
            withTimeoutOrNull(FIX_TIMEOUT_MS) {
                runCatching { fused.getCurrentLocation(priority, token.token).awaitResult() }.getOrNull()
            }
        } finally {
            // Cancelling in finally stops the pending request whether it returned, failed or hit
            // the timeout.
            token.cancel()
        }
    }

    private fun Location.toFix(): LocationFix = LocationFix(
        lat = latitude,
        lng = longitude,
        accuracyM = if (hasAccuracy()) accuracy else null,
        isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider,
        observedAt = Instant.ofEpochMilli(time),
    )

    private companion object {
        const val FIX_TIMEOUT_MS = 10_000L
        const val MAX_LAST_LOCATION_AGE_MS = 120_000L
        const val MAX_LAST_LOCATION_ACCURACY_M = 100f
    }
}
