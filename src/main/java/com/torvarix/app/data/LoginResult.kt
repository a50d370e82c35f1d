/*
 * Serializable login response pairing the session token with the signed-in user's profile.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val token: String,
    val user: UserProfile,
)
