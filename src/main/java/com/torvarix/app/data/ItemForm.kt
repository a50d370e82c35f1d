package com.torvarix.app.data

/** Fields sent with a new sighting upload; everything except [sku] and the flags is optional. */
data class ItemForm(
    val sku: String,
    val name: String?,
    val priceCents: Long?,
    val currency: String?,
    val lat: Double?,
    val lng: Double?,
    val accuracyM: Float?,
    val mockLocation: Boolean,
    val floor: String?,
    val storeMapId: Long?,
    val mapNodeId: String?,
    val mapX: Double?,
    val mapY: Double?,
    val soldOut: Boolean,
)
