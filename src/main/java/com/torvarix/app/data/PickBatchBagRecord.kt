/*
 * Models one pick-batch bag, read from snake_case JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent zone or counts decode as empty or zero; order id, number and label must be present.
 */
@Serializable
data class PickBatchBagRecord(
    @SerialName("order_id") val orderId: Long,
    val number: Int,
    val label: String,
    @SerialName("temperature_zone") val temperatureZone: String = "",
    @SerialName("planned_units") val plannedUnits: Int = 0,
    @SerialName("item_count") val itemCount: Int = 0,
)
