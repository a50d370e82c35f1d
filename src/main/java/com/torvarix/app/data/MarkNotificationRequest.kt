package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Body holding only the read flag.
 */
@Serializable
internal data class MarkNotificationRequest(val read: Boolean)
