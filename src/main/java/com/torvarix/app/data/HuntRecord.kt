/*
 * Holds one hunt record as decoded from or encoded to JSON with kotlinx.serialization, and
 * @SerialName maps each snake_case key to its camelCase property. Every property except id has a
 * default, so a payload needs only id to decode.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key takes its default. For example, an object carrying only id decodes with status
 * "open", matchMode "any", zero points and null ids. No property is ever null unless its type is
 * nullable.
 */
@Serializable
data class HuntRecord(
    val id: Long,
    @SerialName("shopping_list_entry_id") val shoppingListEntryId: Long? = null,
    val title: String = "",
    val detail: String = "",
    @SerialName("query_text") val queryText: String = "",
    @SerialName("match_mode") val matchMode: String = "any",
    @SerialName("selected_product_id") val selectedProductId: Long? = null,
    @SerialName("reward_points") val rewardPoints: Int = 0,
    val points: Int = 0,
    @SerialName("store_id") val storeId: Long? = null,
    @SerialName("store_name") val storeName: String = "",
    val status: String = "open",
    @SerialName("accepted_submission_id") val acceptedSubmissionId: Long? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("excludes_current_shopper") val excludesCurrentShopper: Boolean = false,
    @SerialName("claimed_by_me") val claimedByMe: Boolean = false,
    @SerialName("submitted_by_me") val submittedByMe: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
