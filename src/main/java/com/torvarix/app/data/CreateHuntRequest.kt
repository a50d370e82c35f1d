package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private, so only this file can use it. expiresAt defaults to null.
 */
@Serializable
private data class CreateHuntRequest(
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
