/*
 * Serializable body with one field, a reason string, kept under the key reason.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RejectHuntSubmissionRequest(
    val reason: String,
)
