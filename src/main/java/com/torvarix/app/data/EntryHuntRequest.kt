package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks for a Hunt for the list entry with this text; the server adds the entry when the list
 * has no open one.
 */
@Serializable
internal data class EntryHuntRequest(
    @SerialName("query_text") val queryText: String,
)
