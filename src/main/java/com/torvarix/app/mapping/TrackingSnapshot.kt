/*
 * Holds a position, heading in radians and step count, all defaulting to zero.
 */
package com.torvarix.app.mapping

data class TrackingSnapshot(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val headingRadians: Double = 0.0,
    val stepCount: Int = 0,
)
