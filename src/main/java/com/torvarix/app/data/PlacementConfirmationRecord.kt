/*
 * Holds a placement's confirmation tally, read from snake_case JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so missing keys decode as zero or false.
 */
@Serializable
data class PlacementConfirmationRecord(
    @SerialName("placement_id")
    val placementId: Long = 0,
    @SerialName("present_votes")
    val presentVotes: Int = 0,
    @SerialName("absent_votes")
    val absentVotes: Int = 0,
    @SerialName("points_awarded")
    val pointsAwarded: Int = 0,
    val relocated: Boolean = false
)
