package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Manifest of an order, with its items and totals in cents. */
@Serializable
data class ManifestRecord(
    val id: Long,
    @SerialName("order_id") val orderId: Long,
    val version: Int,
    val hash: String,
    val status: String = "ready",
    val items: List<ManifestItemRecord> = emptyList(),
    @SerialName("subtotal_cents") val subtotalCents: Long = 0,
    @SerialName("tax_cents") val taxCents: Long = 0,
    @SerialName("total_cents") val totalCents: Long = 0,
    val currency: String = "USD",
    @SerialName("bag_count") val bagCount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("confirmed_at") val confirmedAt: String? = null,
)
