/*
 * Pairs a product summary with a sighting and the match's reason and score; no property has a
 * default, so each key must be present.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductCandidateRecord(
    val product: ProductSummary,
    val sighting: SightingSummary,
    @SerialName("match_reason")
    val matchReason: String,
    @SerialName("match_score")
    val matchScore: Int
)
