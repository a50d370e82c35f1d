/*
 * Holds one entry's fulfillment rules as a kotlinx.serialization data class with snake_case JSON
 * keys: the requested item and quantity, the allowed range, partial and multi-pack allowances, the
 * replacement policy, price caps and a search time limit.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding needs only source_entry_id and query_text, and every other missing key takes its
 * default. Minimum and maximum default to targetQuantity, so {"target_quantity": 3} gives a fixed
 * range of 3.0 to 3.0 unless either bound is given.
 */
@Serializable
data class FulfillmentItemPolicyDraft(
    @SerialName("source_entry_id")
    val sourceEntryId: Long,
    @SerialName("requested_product_id")
    val requestedProductId: Long? = null,
    @SerialName("query_text")
    val queryText: String,
    @SerialName("target_quantity")
    val targetQuantity: Double = 1.0,
    @SerialName("unit_type")
    val unitType: String = "unit",
    @SerialName("minimum_quantity")
    val minimumQuantity: Double = targetQuantity,
    @SerialName("maximum_quantity_or_weight")
    val maximumQuantityOrWeight: Double = targetQuantity,
    @SerialName("allow_partial")
    val allowPartial: Boolean = false,
    @SerialName("allow_multi_pack")
    val allowMultiPack: Boolean = false,
    @SerialName("replacement_policy")
    val replacementPolicy: String = "exact_only",
    @SerialName("approved_replacement_product_ids")
    val approvedReplacementProductIds: List<Long> = emptyList(),
    @SerialName("hard_constraints")
    val hardConstraints: JsonObject = JsonObject(emptyMap()),
    @SerialName("quality_rules")
    val qualityRules: JsonObject = JsonObject(emptyMap()),
    @SerialName("maximum_unit_price_cents")
    val maximumUnitPriceCents: Long? = null,
    @SerialName("maximum_line_total_cents")
    val maximumLineTotalCents: Long? = null,
    @SerialName("maximum_price_premium_bps")
    val maximumPricePremiumBps: Int? = null,
    @SerialName("maximum_search_seconds")
    val maximumSearchSeconds: Int = 90
)
