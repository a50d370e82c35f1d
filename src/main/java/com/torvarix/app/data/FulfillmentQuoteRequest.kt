/*
 * Serializable request body pairing a shopping list id with fulfillment item policy drafts under
 * snake_case JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, ruleSchemaVersion left at 1 is omitted from the encoded output.
 */
@Serializable
data class FulfillmentQuoteRequest(
    @SerialName("shopping_list_id")
    val shoppingListId: Long,
    @SerialName("rule_schema_version")
    val ruleSchemaVersion: Int = 1,
    val items: List<FulfillmentItemPolicyDraft>,
)
