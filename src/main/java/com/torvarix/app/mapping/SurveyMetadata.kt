/*
 * Carries a store's id, floor and name as a kotlinx-serializable record.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys are store_id, floor and store_name.
 */
@Serializable
data class SurveyMetadata(
    @SerialName("store_id") val storeId: Long,
    val floor: String,
    @SerialName("store_name") val storeName: String,
)
