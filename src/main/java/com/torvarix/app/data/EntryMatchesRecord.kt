/*
 * Serializable record pairing a shopping list entry with product candidates, image URLs and
 * placement state.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only entry is required; missing keys decode to an empty list, empty strings, zero or false.
 */
@Serializable
data class EntryMatchesRecord(
    val entry: ShoppingListEntryRecord,
    val candidates: List<ProductCandidateRecord> = emptyList(),
    @SerialName("thumbnail_url")
    val thumbnailUrl: String = "",
    @SerialName("frame_url")
    val frameUrl: String = "",
    @SerialName("placement_id")
    val placementId: Long = 0,
    val confirmed: Boolean = false,
    @SerialName("placement_status")
    val placementStatus: String = "",
)
