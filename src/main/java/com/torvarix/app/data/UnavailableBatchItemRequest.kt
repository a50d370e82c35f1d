/*
 * Serializable request that pairs a reason with expected batch and item version numbers, written
 * under snake_case keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnavailableBatchItemRequest(
    @SerialName("expected_batch_version") val expectedBatchVersion: Int,
    @SerialName("expected_item_version") val expectedItemVersion: Int,
    val reason: String,
)
