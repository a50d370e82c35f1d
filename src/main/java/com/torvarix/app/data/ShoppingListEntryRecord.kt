package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of a shopping list. A null completedAt means the entry is open.
 */
@Serializable
data class ShoppingListEntryRecord(
    val id: Long,
    @SerialName("query_text") val queryText: String,
    val quantity: Double = 1.0,
    @SerialName("match_mode") val matchMode: String = "any",
    @SerialName("selected_product_id") val selectedProductId: Long? = null,
    @SerialName("survey_candidate_key") val surveyCandidateKey: String = "",
    @SerialName("placement_id") val placementId: Long? = null,
    @SerialName("completed_at") val completedAt: String? = null,
)
