/*
 * Carries one order item between JSON and Kotlin through kotlinx.serialization, with each
 * @SerialName mapping a snake_case key onto a camelCase property; the class holds data only, with
 * no logic of its own.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id lacks a default, so a JSON object needs just an id key to decode, and any other missing
 * key takes the value shown: quantities 1.0, replacement policy exact_only, 90 search seconds,
 * status pending. The nullable ids and price caps fall back to null, and the two JsonObject fields
 * fall back to empty objects, so callers can read them without a null check.
 */
@Serializable
data class FulfillmentOrderItemRecord(
    val id: Long,
    val version: Int = 0,
    @SerialName("source_entry_id") val sourceEntryId: Long? = null,
    @SerialName("requested_product_id") val requestedProductId: Long? = null,
    @SerialName("requested_product_name") val requestedProductName: String = "",
    @SerialName("query_text") val queryText: String = "",
    @SerialName("target_quantity") val targetQuantity: Double = 1.0,
    @SerialName("unit_type") val unitType: String = "unit",
    @SerialName("minimum_quantity") val minimumQuantity: Double = 1.0,
    @SerialName("maximum_quantity_or_weight") val maximumQuantityOrWeight: Double = 1.0,
    @SerialName("allow_partial") val allowPartial: Boolean = false,
    @SerialName("allow_multi_pack") val allowMultiPack: Boolean = false,
    @SerialName("replacement_policy") val replacementPolicy: String = "exact_only",
    @SerialName("approved_replacement_product_ids") val approvedReplacementProductIds: List<Long> = emptyList(),
    @SerialName("hard_constraints") val hardConstraints: JsonObject = JsonObject(emptyMap()),
    @SerialName("quality_rules") val qualityRules: JsonObject = JsonObject(emptyMap()),
    @SerialName("maximum_unit_price_cents") val maximumUnitPriceCents: Long? = null,
    @SerialName("maximum_line_total_cents") val maximumLineTotalCents: Long? = null,
    @SerialName("maximum_price_premium_bps") val maximumPricePremiumBps: Int? = null,
    @SerialName("maximum_search_seconds") val maximumSearchSeconds: Int = 90,
    @SerialName("bag_number") val bagNumber: Int = 0,
    @SerialName("bag_units") val bagUnits: Int = 0,
    val status: String = "pending"
)
