/*
 * Serializable write counts; any count missing from the decoded data defaults to zero.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MappingEventWriteResult(
    val received: Int = 0,
    val accepted: Int = 0,
    val inserted: Int = 0,
)
