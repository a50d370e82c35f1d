/*
 * Serializable single-field payload whose completed flag encodes under the key completed.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompleteEntryRequest(val completed: Boolean)
