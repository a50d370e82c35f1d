/*
 * Timestamped pose holding position x, y, z and the four components qx, qy, qz, qw.
 */
package com.torvarix.app.mapping

data class PlannerPose(
    val timestampNs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
)
