/*
 * Describes one store map record for kotlinx.serialization, binding snake_case keys to properties
 * and giving every field except id, storeId, floor and geometry a default.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing status key becomes "approved", and a missing required field throws
 * instead.
 */
@Serializable
data class StoreMapRecord(
    @SerialName("display_version") val displayVersion: Int = 0,
    val id: Long,
    @SerialName("store_id") val storeId: Long,
    val floor: String,
    @SerialName("capture_method") val captureMethod: String = "",
    val geometry: StoreMapGeometry,
    val status: String = "approved",
    @SerialName("survey_id") val surveyId: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
