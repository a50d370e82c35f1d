/*
 * Serializable request body that carries a username and a password as plain strings.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordAuthRequest(
    val username: String,
    val password: String,
)
