/*
 * Serializable store membership in which only store_id is required; a missing id becomes 0 and a
 * missing status becomes "active".
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RunnerStoreMembershipRecord(
    val id: Long = 0,
    @SerialName("store_id")
    val storeId: Long,
    @SerialName("store_name")
    val storeName: String = "",
    val status: String = "active",
)
