package com.torvarix.app.mapping

/** One anchor pose in the survey frame, with its ARCore tracking state. */
data class AnchorObservation(
    val x: Float,
    val y: Float,
    val z: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
    val trackingState: String,
)
