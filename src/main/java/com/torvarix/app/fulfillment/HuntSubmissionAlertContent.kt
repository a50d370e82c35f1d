/*
 * Hunt id and text for one hunt submission alert.
 */
package com.torvarix.app.fulfillment

data class HuntSubmissionAlertContent(
    val huntId: Long,
    val title: String,
    val body: String,
)
