/*
 * Serializable settings for mapping observability; absent fields fall back to defaults: disabled,
 * level "off", zero sampling.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties map to snake_case keys through SerialName, and the batch size defaults to 50.
 */
@Serializable
data class MappingObservabilityConfig(
    val enabled: Boolean = false,
    val level: String = "off",
    @SerialName("sample_percent") val samplePercent: Int = 0,
    @SerialName("crash_reporting_enabled") val crashReportingEnabled: Boolean = false,
    @SerialName("max_batch_size") val maxBatchSize: Int = 50,
)
