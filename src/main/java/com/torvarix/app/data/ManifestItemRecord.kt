package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client-side model for a manifest line item.
 */
@Serializable
data class ManifestItemRecord(
    val id: Long = 0,
    @SerialName("order_item_id") val orderItemId: Long,
    @SerialName("product_id") val productId: Long? = null,
    @SerialName("product_name") val productName: String = "",
    val gtin: String = "",
    val quantity: Double = 0.0,
    @SerialName("unit_type") val unitType: String = "unit",
    @SerialName("unit_price_cents") val unitPriceCents: Long? = null,
    @SerialName("line_total_cents") val lineTotalCents: Long? = null,
    @SerialName("fulfillment_result") val fulfillmentResult: String = "picked",
    @SerialName("bag_number") val bagNumber: Int = 0,
)
