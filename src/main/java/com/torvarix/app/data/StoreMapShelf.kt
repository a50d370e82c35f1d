/*
 * Serializable store-map shelf: id, label, color and an ordered outline of points.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreMapShelf(
    val id: String,
    val label: String,
    val color: String,
    val outline: List<StoreMapPoint>,
)
