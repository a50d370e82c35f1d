/*
 * Serializable store record; id and name are required, and the location fields default to empty
 * strings.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreSummary(
    val id: Long,
    val name: String,
    val chain: String = "",
    val street: String = "",
    val city: String = "",
    val region: String = "",
)
