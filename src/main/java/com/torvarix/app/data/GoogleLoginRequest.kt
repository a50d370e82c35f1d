package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * The property name id_token is the JSON key.
 */
@Serializable
internal data class GoogleLoginRequest(val id_token: String)
