/*
 * Holds a map preview's geometry, report and trajectory, plus a profile string and schema version,
 * as one kotlinx-serialization record.
 */
package com.torvarix.app.mapping

import com.torvarix.app.data.StoreMapGeometry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In the serialized form, the schema version uses the key schema_version, and the other properties
 * keep their Kotlin names.
 */
@Serializable
data class LiveMapPreview(
    @SerialName("schema_version") val schemaVersion: Int,
    val profile: String,
    val geometry: StoreMapGeometry,
    val report: LiveMapPreviewReport,
    val trajectory: LiveMapTrajectory,
)
