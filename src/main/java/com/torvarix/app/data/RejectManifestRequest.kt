/*
 * Serializable body that carries a reason, an expected version, and a manifest's id, version and
 * hash, with each camelCase property mapped to a snake_case key.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RejectManifestRequest(
    @SerialName("expected_version")
    val expectedVersion: Int,
    @SerialName("manifest_id")
    val manifestId: Long,
    @SerialName("manifest_version")
    val manifestVersion: Int,
    @SerialName("manifest_hash")
    val manifestHash: String,
    val reason: String,
)
