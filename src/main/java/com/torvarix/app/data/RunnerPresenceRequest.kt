/*
 * JSON request body naming a presence action for one store, with availability, capacity and an
 * expected version.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RunnerPresenceRequest(
    val action: String,
    @SerialName("store_id") val storeId: Long,
    val available: Boolean = true,
    val capacity: Int = 1,
    @SerialName("expected_version") val expectedVersion: Int = 0
)
