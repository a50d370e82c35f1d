package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresAt defaults to null.
 */
@Serializable
internal data class CreateHuntRequest(
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
