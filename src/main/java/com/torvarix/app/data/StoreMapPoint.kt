/*
 * Serializable x/y coordinate pair with no id, kind or label.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreMapPoint(
    val x: Double,
    val y: Double
)
