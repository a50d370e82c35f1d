/*
 * Holds one stop record and maps its snake_case JSON keys onto Kotlin properties through
 * kotlinx.serialization.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, shoppingListEntryId, position and status lack defaults, so input missing any of them
 * fails to decode, while absent optional keys become null, empty strings or false.
 */
@Serializable
data class RouteStopRecord(
    val id: Long,
    @SerialName("shopping_list_entry_id") val shoppingListEntryId: Long,
    @SerialName("product_id") val productId: Long? = null,
    @SerialName("sighting_id") val sightingId: Long? = null,
    @SerialName("survey_label") val surveyLabel: String = "",
    @SerialName("survey_candidate_key") val surveyCandidateKey: String = "",
    val uncertain: Boolean = false,
    @SerialName("map_point") val mapPoint: StoreMapPoint? = null,
    val position: Int,
    val status: String,
    @SerialName("updated_at") val updatedAt: String = "",
)
