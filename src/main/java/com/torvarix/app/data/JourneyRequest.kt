/*
 * Serializable request body for a journey action, carrying the expected order and journey
 * versions, capture time and an optional location fix with a mock flag.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the camelCase properties to snake_case JSON keys.
 */
@Serializable
data class JourneyRequest(
    val action: String,
    @SerialName("expected_order_version")
    val expectedOrderVersion: Int,
    @SerialName("expected_journey_version")
    val expectedJourneyVersion: Int? = null,
    @SerialName("captured_at")
    val capturedAt: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("accuracy_m")
    val accuracyM: Float? = null,
    @SerialName("is_mock")
    val isMock: Boolean = false,
)
