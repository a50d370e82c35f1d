/*
 * Serializable checkout body with snake_case JSON keys; expectedVersion is required, while the
 * manifest id, version and hash default to null or empty.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    @SerialName("expected_version") val expectedVersion: Int,
    @SerialName("manifest_id") val manifestId: Long? = null,
    @SerialName("manifest_version") val manifestVersion: Int? = null,
    @SerialName("manifest_hash") val manifestHash: String = "",
)
