/*
 * Serializable body for choosing an entry product, with snake_case keys; the nullable candidate
 * key and product id have no defaults, so every caller must pass them.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChooseEntryProductRequest(
    @SerialName("query_text") val queryText: String,
    @SerialName("survey_candidate_key") val surveyCandidateKey: String?,
    @SerialName("match_mode") val matchMode: String,
    @SerialName("selected_product_id") val selectedProductId: Long?,
)
