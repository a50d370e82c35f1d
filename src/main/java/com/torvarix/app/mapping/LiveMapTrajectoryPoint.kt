/*
 * Serializable trajectory point holding three Double values and an Int segment.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.Serializable

@Serializable
data class LiveMapTrajectoryPoint(
    val t: Double,
    val x: Double,
    val y: Double,
    val segment: Int,
)
