/*
 * Serializable request body for creating a store map of one floor; captureMethod defaults to
 * pdr_manual unless a caller overrides it.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateStoreMapRequest(
    val floor: String,
    @SerialName("capture_method") val captureMethod: String = "pdr_manual",
    val geometry: StoreMapGeometry,
)
