package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One item's location report as the backend serves it.
 *
 * JSON keys are fixed with [SerialName] where they differ from the property names.
 */
@Serializable
data class ItemRecord(
    val id: Long,
    @SerialName("product_id") val productId: Long? = null,
    val sku: String,
    val gtin: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
    /** Price in integer cents (null if unpriced). */
    @SerialName("price_cents") val priceCents: Long? = null,
    val currency: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("store_id") val storeId: Long? = null,
    @SerialName("store_map_id") val storeMapId: Long? = null,
    @SerialName("map_node_id") val mapNodeId: String = "",
    @SerialName("map_x") val mapX: Double? = null,
    @SerialName("map_y") val mapY: Double? = null,
    val floor: String = "",
    val aisle: String = "",
    val shelf: String = "",
    val availability: String = "",
    val confirmations: Int = 0,
    @SerialName("sold_out") val soldOut: Boolean = false,
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("reported_by") val reportedBy: Long? = null,
    @SerialName("created_at") val createdAt: String = "",
)
