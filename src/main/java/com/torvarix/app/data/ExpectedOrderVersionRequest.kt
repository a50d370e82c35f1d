/*
 * Serializable request body holding one required integer under the JSON key expected_version.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpectedOrderVersionRequest(
    @SerialName("expected_version")
    val expectedVersion: Int,
)
