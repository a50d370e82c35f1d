/*
 * Serializable error payload; error and code default to null, so either may be absent.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String? = null, val code: String? = null)
