/*
 * Models a replacement product candidate for kotlinx.serialization, mapping snake_case keys to
 * properties; only product_id must be present, and a missing price decodes as null rather than
 * zero.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RunnerReplacementCandidateRecord(
    @SerialName("product_id")
    val productId: Long,
    @SerialName("product_name")
    val productName: String = "",
    val gtin: String = "",
    @SerialName("map_node_id")
    val mapNodeId: String = "",
    @SerialName("estimated_unit_price_cents")
    val estimatedUnitPriceCents: Long? = null,
)
