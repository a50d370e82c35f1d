/*
 * Pairs a pick batch record with bag instruction text.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing bag_instruction key decodes as an empty string.
 */
@Serializable
data class PickBatchMutationResult(
    val batch: PickBatchRecord,
    @SerialName("bag_instruction") val bagInstruction: String = "",
)
