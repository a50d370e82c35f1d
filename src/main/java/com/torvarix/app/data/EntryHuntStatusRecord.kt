package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * The Hunt for a list entry asked for by its text; null while there is none (yet).
 */
@Serializable
data class EntryHuntStatusRecord(
    val hunt: HuntRecord? = null,
)
