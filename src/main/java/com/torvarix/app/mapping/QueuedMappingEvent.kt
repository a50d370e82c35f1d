/*
 * Wraps a mapping client event with its store, survey, capture method and telemetry class, using
 * snake_case keys for those four fields.
 */
package com.torvarix.app.mapping

import com.torvarix.app.data.MappingClientEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `event` property only compiles here if `MappingClientEvent` is itself serializable.
 */
@Serializable
data class QueuedMappingEvent(
    @SerialName("store_id") val storeId: Long,
    @SerialName("survey_id") val surveyId: String,
    @SerialName("capture_method") val captureMethod: String,
    @SerialName("telemetry_class") val telemetryClass: String,
    val event: MappingClientEvent,
)
