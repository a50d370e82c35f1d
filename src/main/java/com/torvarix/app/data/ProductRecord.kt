package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product from the canonical catalog, with its canonical image. The client
 * uses it to describe *what* a token is.
 */
@Serializable
data class ProductRecord(
    val id: Long,
    val sku: String = "",
    val gtin: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
    @SerialName("canonical_image_url") val canonicalImageUrl: String = "",
)
