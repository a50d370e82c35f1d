/*
 * Models one shared list entry for kotlinx.serialization; an omitted quantity decodes as 1 and an
 * omitted completed flag as false.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingListShareEntryRecord(
    @SerialName("query_text") val queryText: String,
    val quantity: Int = 1,
    val completed: Boolean = false,
)
