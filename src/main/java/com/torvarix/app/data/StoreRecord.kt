/*
 * Serializable store entry; fields other than id take defaults when absent.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreRecord(
    val id: Long,
    val name: String = "",
    val chain: String = "",
    @SerialName("floors_count") val floorsCount: Int = 1,
)
