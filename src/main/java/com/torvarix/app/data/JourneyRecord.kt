/*
 * Holds one journey's state and arrival-time band decoded from snake_case JSON; any field missing
 * from the JSON takes its default.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both ETA bounds stay null when no band is sent.
 */
@Serializable
data class JourneyRecord(
    val id: Long = 0,
    val version: Int = 0,
    val state: String = "not_en_route",
    @SerialName("eta_band_min_seconds") val etaBandMinSeconds: Int? = null,
    @SerialName("eta_band_max_seconds") val etaBandMaxSeconds: Int? = null,
    @SerialName("recommended_update_seconds") val recommendedUpdateSeconds: Int = 60,
    @SerialName("updated_at") val updatedAt: String = ""
)
