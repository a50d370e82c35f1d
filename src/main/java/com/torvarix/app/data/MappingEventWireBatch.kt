/*
 * Serializable batch that sends one capture_method string together with its list of mapping client
 * events.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MappingEventWireBatch(
    @SerialName("capture_method") val captureMethod: String,
    val events: List<MappingClientEvent>,
)
