/*
 * Models one hunt submission as kotlinx.serialization JSON, mapping snake_case keys onto camelCase
 * properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, keys with defaults may be missing: priceCents and decidedAt become null and the
 * other strings empty, so only id, the four other ids, productName and status are required.
 */
@Serializable
data class HuntSubmissionRecord(
    val id: Long,
    @SerialName("hunt_id") val huntId: Long,
    @SerialName("sighting_id") val sightingId: Long,
    @SerialName("hunter_id") val hunterId: Long,
    @SerialName("product_id") val productId: Long,
    @SerialName("product_name") val productName: String,
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("price_cents") val priceCents: Long? = null,
    val currency: String = "",
    @SerialName("map_node_id") val mapNodeId: String = "",
    val status: String,
    @SerialName("rejection_reason") val rejectionReason: String = "",
    @SerialName("submitted_at") val submittedAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
)
