/*
 * Holds one runner's presence state for a store as a kotlinx-serialization data class, mapping
 * three fields to snake_case JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only storeId lacks a default, so decoding fails without "store_id"; other absent keys fall back,
 * for example status to "off_shift".
 */
@Serializable
data class RunnerPresenceRecord(
    val id: Long = 0,
    val version: Int = 0,
    @SerialName("store_id") val storeId: Long,
    val status: String = "off_shift",
    val available: Boolean = false,
    val capacity: Int = 1,
    @SerialName("heartbeat_expires_at") val heartbeatExpiresAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
