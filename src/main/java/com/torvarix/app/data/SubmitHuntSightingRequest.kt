/*
 * Request body that serializes one sighting ID under the JSON key sighting_id.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SubmitHuntSightingRequest(
    @SerialName("sighting_id") val sightingId: Long,
)
