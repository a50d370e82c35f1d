package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Runner handoff result: the order id, its version and its status.
@Serializable
data class RunnerHandoffResult(
    @SerialName("order_id") val orderId: Long,
    @SerialName("order_version") val orderVersion: Int,
    val status: String,
)
