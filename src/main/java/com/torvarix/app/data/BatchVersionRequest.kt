/*
 * Serializable body sending one version number under the JSON key expected_version.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BatchVersionRequest(@SerialName("expected_version") val expectedVersion: Int)
