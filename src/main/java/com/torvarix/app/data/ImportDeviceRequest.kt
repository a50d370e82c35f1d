/*
 * Serializable request naming a device to import and whether to delete its source.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImportDeviceRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("delete_source") val deleteSource: Boolean,
)
