package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Serializes to a JSON object with the single key status.
 */
@Serializable
internal data class UpdateStopRequest(
    val status: String
)
