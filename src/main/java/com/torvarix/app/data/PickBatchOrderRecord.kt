/*
 * Models one order within a pick batch for JSON serialization, mapping snake_case keys to Kotlin
 * properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only order_id is required when decoding; any other missing key takes its default, so both ETA
 * band bounds stay null unless the payload sends them.
 */
@Serializable
data class PickBatchOrderRecord(
    @SerialName("order_id") val orderId: Long,
    @SerialName("order_reference") val orderReference: String = "",
    @SerialName("order_version") val orderVersion: Int = 0,
    val status: String = "assigned",
    @SerialName("bag_count") val bagCount: Int = 0,
    @SerialName("eta_band_min_seconds") val etaBandMinSeconds: Int? = null,
    @SerialName("eta_band_max_seconds") val etaBandMaxSeconds: Int? = null,
    @SerialName("journey_state") val journeyState: String = "en_route",
)
