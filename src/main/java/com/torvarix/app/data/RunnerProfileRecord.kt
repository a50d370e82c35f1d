/*
 * Runner profile with status, version, store memberships and optional presence.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode to them.
 */
@Serializable
data class RunnerProfileRecord(
    val id: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    val status: String = "inactive",
    val version: Int = 0,
    val memberships: List<RunnerStoreMembershipRecord> = emptyList(),
    val presence: RunnerPresenceRecord? = null
)
