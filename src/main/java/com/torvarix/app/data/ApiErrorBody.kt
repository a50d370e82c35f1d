/*
 * Serializable payload holding one optional error string that defaults to null when absent.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: String? = null)
