/*
 * JSON request body holding one advertisement event type, sent as event_type.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdvertisementEventRequest(
    @SerialName("event_type") val eventType: String,
)
