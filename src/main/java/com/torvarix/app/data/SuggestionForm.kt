/*
 * Serializable form with a name, lat and lng values and a note; its JSON keys match the property
 * names.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SuggestionForm(
    val name: String,
    val lat: Double,
    val lng: Double,
    val note: String,
)
