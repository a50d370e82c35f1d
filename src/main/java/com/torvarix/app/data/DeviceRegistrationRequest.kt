/*
 * Defines the serializable body that registers a device's push token, mapping properties to
 * snake_case keys and defaulting platform, token type and app version.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The hunt fields default to null, and whether default values reach the payload depends on the
 * encodeDefaults setting of the Json instance that encodes it.
 */
@Serializable
data class DeviceRegistrationRequest(
    val platform: String = "android",
    @SerialName("push_token")
    val pushToken: String,
    @SerialName("token_type")
    val tokenType: String = "fcm",
    @SerialName("app_version")
    val appVersion: String = "",
    @SerialName("hunt_notifications_enabled")
    val huntNotificationsEnabled: Boolean? = null,
    @SerialName("hunt_store_id")
    val huntStoreId: Long? = null,
)
