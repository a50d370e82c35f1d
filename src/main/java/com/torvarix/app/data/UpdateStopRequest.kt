package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Serializes to a JSON object with the single key status; private, so only this file can use it.
 */
@Serializable
private data class UpdateStopRequest(
    val status: String
)
