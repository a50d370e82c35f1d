package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Byte-layout metadata for one raw ARCore `DEPTH16` payload. */
@Serializable
data class DepthIndexRecord(
    @SerialName("timestamp_ns")
    val timestampNs: Long,
    val file: String,
    val width: Int,
    val height: Int,
    @SerialName("row_stride")
    val rowStride: Int,
    @SerialName("pixel_stride")
    val pixelStride: Int,
    val format: String = "DEPTH16_LITTLE_ENDIAN_MILLIMETERS",
)
