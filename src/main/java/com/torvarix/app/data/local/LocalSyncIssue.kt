/*
 * Pairs a message and an authentication-required flag with one mutation id.
 */
package com.torvarix.app.data.local

data class LocalSyncIssue(
    val mutationId: String,
    val authenticationRequired: Boolean,
    val message: String,
)
