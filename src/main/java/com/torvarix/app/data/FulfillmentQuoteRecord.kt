/*
 * Serializable quote for filling one shopping list at one store, bundling line validations,
 * subtotal, pick time, bag count and a fee quote.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only shoppingListId, storeId and feeQuote have no defaults; quoteHash and expiresAt fall back to
 * feeQuote's values, so feeQuote must stay declared before them.
 */
@Serializable
data class FulfillmentQuoteRecord(
    val id: Long = 0L,
    val version: Int = 0,
    @SerialName("shopping_list_id") val shoppingListId: Long,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_name") val storeName: String = "",
    @SerialName("rule_schema_version") val ruleSchemaVersion: Int = 1,
    val valid: Boolean = true,
    val items: List<FulfillmentLineValidation> = emptyList(),
    @SerialName("estimated_subtotal_cents") val estimatedSubtotalCents: Long = 0L,
    @SerialName("p90_pick_seconds") val p90PickSeconds: Int = 0,
    @SerialName("bag_count") val bagCount: Int = 0,
    @SerialName("fee_quote") val feeQuote: FeeQuoteRecord,
    @SerialName("quote_hash") val quoteHash: String = feeQuote.quoteHash,
    @SerialName("expires_at") val expiresAt: String = feeQuote.expiresAt,
)
