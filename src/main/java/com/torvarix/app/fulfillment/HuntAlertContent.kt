/*
 * Holds a hunt alert's id, title and body text.
 */
package com.torvarix.app.fulfillment

data class HuntAlertContent(
    val huntId: Long,
    val title: String,
    val body: String,
)
