/*
 * Holds a store map draft's floor, capture method, geometry and completion flag for serialization.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only captureMethod is renamed in JSON, to capture_method; the other properties keep their own
 * names.
 */
@Serializable
data class UpsertStoreMapDraftRequest(
    val floor: String,
    @SerialName("capture_method") val captureMethod: String = "arcore_admin",
    val geometry: StoreMapGeometry,
    val complete: Boolean = false,
)
