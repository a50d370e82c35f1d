/*
 * Serializable request body that carries only the new name for a list rename.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RenameListRequest(
    val name: String,
)
