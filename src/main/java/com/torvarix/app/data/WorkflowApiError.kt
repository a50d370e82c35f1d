/*
 * Holds a kotlinx-serializable error body; absent code or error fields decode to null.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkflowApiError(
    val code: String? = null,
    val error: String? = null,
)
