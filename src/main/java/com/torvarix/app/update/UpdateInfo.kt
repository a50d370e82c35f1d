package com.torvarix.app.update

import kotlinx.serialization.Serializable

/**
 * Parsed version.json.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String = "",
    val apkUrl: String = "",
)
