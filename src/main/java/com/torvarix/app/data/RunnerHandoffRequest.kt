package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Runner handoff input: the order version the caller expects and the handoff code.
@Serializable
data class RunnerHandoffRequest(
    @SerialName("expected_order_version") val expectedOrderVersion: Int,
    val code: String,
)
