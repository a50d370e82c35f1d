package com.torvarix.app.data

import kotlinx.serialization.Serializable

/** Error body with an optional `error` message. */
@Serializable
internal data class AuthApiError(
    val error: String? = null,
)
