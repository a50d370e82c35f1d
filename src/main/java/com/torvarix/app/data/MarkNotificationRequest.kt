package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Body holding only the read flag; private, so usable only within this file.
 */
@Serializable
private data class MarkNotificationRequest(val read: Boolean)
