/*
 * Carries one fulfillment line's validation result, decoded by kotlinx.serialization from
 * snake_case JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sourceEntryId lacks a default, so source_entry_id must be present when decoding; other
 * absent keys fall back to their defaults.
 */
@Serializable
data class FulfillmentLineValidation(
    @SerialName("source_entry_id") val sourceEntryId: Long,
    val valid: Boolean = true,
    val code: String = "",
    val message: String = "",
    @SerialName("resolved_product_id") val resolvedProductId: Long? = null,
    @SerialName("resolved_product_name") val resolvedProductName: String = "",
    @SerialName("estimated_unit_price_cents") val estimatedUnitPriceCents: Long? = null,
    @SerialName("estimated_line_total_cents") val estimatedLineTotalCents: Long? = null,
    @SerialName("bag_number") val bagNumber: Int = 0,
)
