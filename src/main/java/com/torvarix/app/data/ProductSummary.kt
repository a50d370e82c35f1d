/*
 * Holds one product record decoded with kotlinx.serialization, where snake_case JSON keys map onto
 * camelCase properties and every field except id and name may be absent.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a key is missing, and the map coordinates stay null rather
 * than zero so that a product with no position differs from one at the origin.
 */
@Serializable
data class ProductSummary(
    val id: Long,
    val name: String,
    val brand: String = "",
    val category: String = "",
    val confirmed: Boolean = true,
    @SerialName("survey_label") val surveyLabel: String = "",
    @SerialName("survey_candidate_key") val surveyCandidateKey: String = "",
    @SerialName("nearest_node_id") val nearestNodeId: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",
    @SerialName("frame_url") val frameUrl: String = "",
    @SerialName("frame_bbox_2d") val frameBbox2d: List<Int> = emptyList(),
    @SerialName("placement_id") val placementId: Long = 0,
    @SerialName("present_votes") val presentVotes: Int = 0,
    @SerialName("absent_votes") val absentVotes: Int = 0,
    val status: String = "",
    @SerialName("store_map_id") val storeMapId: Long = 0,
    @SerialName("map_x_m") val mapXm: Double? = null,
    @SerialName("map_y_m") val mapYm: Double? = null,
)
