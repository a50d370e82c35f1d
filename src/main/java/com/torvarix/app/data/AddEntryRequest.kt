/*
 * Request body for adding an entry, serialized by kotlinx.serialization with snake_case JSON keys
 * mapped onto camelCase properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only queryText must be given; the rest default to quantity 1, match mode "any", empty survey key
 * and null ids.
 */
@Serializable
data class AddEntryRequest(
    @SerialName("query_text") val queryText: String,
    @SerialName("placement_id") val placementId: Long? = null,
    @SerialName("survey_candidate_key") val surveyCandidateKey: String = "",
    val quantity: Int = 1,
    @SerialName("match_mode") val matchMode: String = "any",
    @SerialName("selected_product_id") val selectedProductId: Long? = null,
)
