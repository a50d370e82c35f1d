// Stand-in for play-services-location's FusedLocationProviderClient: Google Play services (the fused
// location provider) is absent here. It answers from the platform's LocationManager, so the position
// is whatever the device (or Robolectric's ShadowLocationManager) puts there. Only the members the app
// calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest last-known location of the enabled providers; null when none has one. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos },
        )

    /**
     * One current fix: from GPS for high accuracy, else from the network provider. The platform gives
     * a recent fix at once, else waits for the next one; null when none comes in its time. Cancelling
     * the token cancels the platform request and the task.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val provider = if (priority == Priority.PRIORITY_HIGH_ACCURACY) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        val result = TaskCompletionSource<Location?>(cancellationToken)
        val signal = CancellationSignal()
        cancellationToken.onCanceledRequested { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, Runnable::run) {
            result.trySetResult(it)
        }
        return result.task
    }
}
