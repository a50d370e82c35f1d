/*
 * Serializable payload of a manifest id, version and hash plus an expected version, written under
 * snake_case keys via SerialName.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmManifestRequest(
    @SerialName("expected_version") val expectedVersion: Int,
    @SerialName("manifest_id") val manifestId: Long,
    @SerialName("manifest_version") val manifestVersion: Int,
    @SerialName("manifest_hash") val manifestHash: String,
)
