/*
 * Describes an upload target for stills: a URL plus the request method, content type and lifetime
 * to use with it.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When only url is present, the slot means a PUT of a zip archive that expires after 3600 seconds,
 * one hour.
 */
@Serializable
data class StillsUploadSlot(
    val url: String,
    val method: String = "PUT",
    @SerialName("content_type")
    val contentType: String = "application/zip",
    @SerialName("expires_in_seconds")
    val expiresInSeconds: Int = 3600,
)
