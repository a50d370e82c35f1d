/*
 * One position with optional accuracy, a mock flag and its timestamp.
 */
package com.torvarix.app.location

import java.time.Instant

data class LocationFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float?,
    val isMock: Boolean,
    val observedAt: Instant,
)
