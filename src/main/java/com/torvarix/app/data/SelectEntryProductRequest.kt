/*
 * Serializable request body selecting a product by nullable id, optionally with a survey candidate
 * key.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectEntryProductRequest(
    @SerialName("selected_product_id") val selectedProductId: Long?,
    @SerialName("survey_candidate_key") val surveyCandidateKey: String? = null,
)
