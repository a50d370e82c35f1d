/*
 * Represents one order record that is converted to and from JSON through kotlinx.serialization,
 * carrying its items, fee quote, checkout, journey, manifest and events as nested values.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, version, status, shoppingListId and storeId have no defaults, so JSON that lacks any of
 * them fails to decode. Other missing keys fall back to empty strings, empty lists, zero counts, a
 * ruleSchemaVersion of 1 or null nested records.
 */
@Serializable
data class FulfillmentOrderRecord(
    val id: Long, val version: Int, val status: String,
    @SerialName("shopping_list_id") val shoppingListId: Long,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_name") val storeName: String = "",
    @SerialName("list_name") val listName: String = "",
    @SerialName("rule_schema_version") val ruleSchemaVersion: Int = 1,
    val items: List<FulfillmentOrderItemRecord> = emptyList(),
    @SerialName("fee_quote") val feeQuote: FeeQuoteRecord? = null,
    @SerialName("commitment_checkout") val commitmentCheckout: ProviderCheckoutRecord? = null,
    val journey: JourneyRecord? = null,
    @SerialName("p90_pick_seconds") val p90PickSeconds: Int = 0,
    @SerialName("order_reference") val orderReference: String = "",
    @SerialName("bag_count") val bagCount: Int = 0,
    val manifest: ManifestRecord? = null,
    val events: List<FulfillmentEventRecord> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
