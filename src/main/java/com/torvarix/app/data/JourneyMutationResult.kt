/*
 * Holds one decoded journey change result: the order's id and version, a status and the journey
 * record.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The order fields are read from snake_case keys, and status may be absent from the input, falling
 * back to its default.
 */
@Serializable
data class JourneyMutationResult(
    @SerialName("order_id") val orderId: Long,
    @SerialName("order_version") val orderVersion: Int,
    val status: String = "",
    val journey: JourneyRecord,
)
