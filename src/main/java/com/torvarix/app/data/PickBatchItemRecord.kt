/*
 * Declares a kotlinx.serialization record for one item line of a pick batch, mapping snake_case
 * JSON keys onto Kotlin properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, orderId and orderItemId have no default, so decoding fails when any of those keys is
 * missing. Every other property falls back to its default: for example, status becomes "pending",
 * targetQuantity 1.0 and unitType "unit", while productId and the three price caps stay null.
 * hardConstraints and qualityRules are kept as untyped JSON objects that default to empty.
 */
@Serializable
data class PickBatchItemRecord(
    val id: Long,
    val version: Int = 0,
    @SerialName("order_id") val orderId: Long,
    @SerialName("order_item_id") val orderItemId: Long,
    @SerialName("bag_number") val bagNumber: Int = 0,
    @SerialName("bag_label") val bagLabel: String = "",
    @SerialName("planned_bag_units") val plannedBagUnits: Int = 0,
    @SerialName("product_id") val productId: Long? = null,
    @SerialName("product_name") val productName: String = "",
    @SerialName("accepted_gtins") val acceptedGtins: List<String> = emptyList(),
    @SerialName("replacement_candidates") val replacementCandidates: List<RunnerReplacementCandidateRecord> = emptyList(),
    @SerialName("map_node_id") val mapNodeId: String = "",
    val position: Int = 0,
    val status: String = "pending",
    @SerialName("target_quantity") val targetQuantity: Double = 1.0,
    @SerialName("unit_type") val unitType: String = "unit",
    @SerialName("estimated_unit_price_cents") val estimatedUnitPriceCents: Long? = null,
    @SerialName("maximum_unit_price_cents") val maximumUnitPriceCents: Long? = null,
    @SerialName("maximum_line_total_cents") val maximumLineTotalCents: Long? = null,
    @SerialName("hard_constraints") val hardConstraints: JsonObject = JsonObject(emptyMap()),
    @SerialName("quality_rules") val qualityRules: JsonObject = JsonObject(emptyMap()),
)
