/*
 * Checks that LocationClient.acquireFix reports the device's position when fine location is
 * granted and returns nothing when it is denied. Before each test, setPosition feeds one GPS fix
 * into Robolectric's shadow LocationManager. The test then sets the permission on the shadow
 * application and calls acquireFix from a blocking coroutine.
 */
package com.torvarix.app.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setPosition() {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5200
            longitude = 13.4050
            accuracy = 8f
            isMock = true
            time = 1_700_000_000_000L
            // The fix carries the current elapsed-realtime clock, while its wall-clock time stays
            // fixed so the expected Instant is known in advance.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    @Test
    fun returnsTheDevicePositionWithFineLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val fix = runBlocking { LocationClient(app).acquireFix() }

        // Every field set in setPosition comes back, including the mock flag, with the millisecond
        // time turned into an Instant.
        assertEquals(LocationFix(52.5200, 13.4050, 8f, true, Instant.ofEpochMilli(1_700_000_000_000L)), fix)
    }

    @Test
    fun returnsNoFixWithoutFineLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // Only the permission differs from the test above; the simulated fix is still in place,
        // yet no fix is returned.
        assertNull(runBlocking { LocationClient(app).acquireFix() })
    }
}
