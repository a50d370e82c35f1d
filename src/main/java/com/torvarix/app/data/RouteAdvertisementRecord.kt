/*
 * Holds one sponsored product offer tied to a position on a store map, decoded from snake_case
 * JSON keys through kotlinx.serialization. Prices stay as nullable whole cents, and the start and
 * end times stay as unparsed strings.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input, but decoding fails if any property
 * without a default, such as storeMapId or mapX, is missing.
 */
@Serializable
data class RouteAdvertisementRecord(
    val id: Long,
    @SerialName("product_id")
    val productId: Long,
    @SerialName("product_name")
    val productName: String,
    val brand: String = "",
    @SerialName("sponsor_name")
    val sponsorName: String = "",
    val headline: String = "",
    @SerialName("offer_text")
    val offerText: String = "",
    @SerialName("regular_price_cents")
    val regularPriceCents: Long? = null,
    @SerialName("promo_price_cents")
    val promoPriceCents: Long? = null,
    val currency: String = "USD",
    @SerialName("image_url")
    val imageUrl: String = "",
    @SerialName("store_map_id")
    val storeMapId: Long,
    val floor: String,
    @SerialName("map_x")
    val mapX: Double,
    @SerialName("map_y")
    val mapY: Double,
    @SerialName("extra_walk_m")
    val extraWalkM: Double,
    @SerialName("route_offset_m")
    val routeOffsetM: Double,
    @SerialName("starts_at")
    val startsAt: String = "",
    @SerialName("ends_at")
    val endsAt: String = "",
)
