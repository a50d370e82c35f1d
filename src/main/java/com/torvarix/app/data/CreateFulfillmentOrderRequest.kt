/*
 * Serializable request body that creates a fulfillment order from a shopping list, a quote and its
 * version and hash, and per-item policy drafts, sent under snake_case wire names.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When these fields are missing from decoded input, ruleSchemaVersion becomes 1 and
 * expectedVersion becomes 0; when encoding, kotlinx leaves out values equal to their defaults
 * unless encodeDefaults is enabled.
 */
@Serializable
data class CreateFulfillmentOrderRequest(
    @SerialName("shopping_list_id")
    val shoppingListId: Long,
    @SerialName("quote_id")
    val quoteId: Long,
    @SerialName("quote_version")
    val quoteVersion: Int,
    @SerialName("quote_hash")
    val quoteHash: String,
    @SerialName("rule_schema_version")
    val ruleSchemaVersion: Int = 1,
    val items: List<FulfillmentItemPolicyDraft>,
    @SerialName("expected_version")
    val expectedVersion: Int = 0,
)
