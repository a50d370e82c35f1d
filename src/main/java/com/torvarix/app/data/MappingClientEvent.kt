/*
 * Serializable record of one client event with IDs, version strings, error details, attempt count,
 * metrics and an occurrence-time string.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys come from SerialName; properties with defaults may be absent when decoding, so a
 * missing http_status decodes as 0.
 */
@Serializable
data class MappingClientEvent(
    @SerialName("event_id")
    val eventId: String,
    @SerialName("event_type")
    val eventType: String,
    val platform: String = "android",
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("os_version")
    val osVersion: String,
    @SerialName("error_code")
    val errorCode: String = "",
    @SerialName("http_status")
    val httpStatus: Int = 0,
    val attempt: Int = 0,
    val metrics: MappingEventMetrics = MappingEventMetrics(),
    @SerialName("occurred_at")
    val occurredAt: String,
)
