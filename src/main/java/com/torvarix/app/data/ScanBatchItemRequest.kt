/*
 * Serializable request body pairing a product GTIN and measured quantity with expected batch and
 * item version numbers, plus optional weight, price and quality result.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields left at their defaults are left out of encoded JSON unless the Json instance sets
 * encodeDefaults.
 */
@Serializable
data class ScanBatchItemRequest(
    @SerialName("expected_batch_version") val expectedBatchVersion: Int,
    @SerialName("expected_item_version") val expectedItemVersion: Int,
    @SerialName("product_gtin") val productGtin: String,
    @SerialName("actual_quantity") val actualQuantity: Double,
    @SerialName("actual_weight") val actualWeight: Double? = null,
    @SerialName("unit_price_cents") val unitPriceCents: Long? = null,
    @SerialName("quality_result") val qualityResult: JsonObject = JsonObject(emptyMap()),
)
