/*
 * Holds one location fix with its accuracy, observation time and mock-location flag, for kotlinx
 * serialization.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields use snake_case keys; observedAt is an unchecked String.
 */
@Serializable
data class HuntPresenceRequest(
    val latitude: Double,
    val longitude: Double,
    @SerialName("accuracy_m") val accuracyM: Double,
    @SerialName("observed_at") val observedAt: String,
    @SerialName("mock_location") val mockLocation: Boolean
)
