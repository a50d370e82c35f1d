/*
 * Holds one line of a stills index as a serializable record, pairing each image file with its
 * capture time, raw and aligned map positions, heading, rotation, blur score and count of blurred
 * faces.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StillsIndexLine(
    val file: String,
    @SerialName("timestamp_ns") val timestampNs: Long,
    @SerialName("t_video_s") val videoSeconds: Double,
    @SerialName("map_x_m") val mapX: Double,
    @SerialName("map_y_m") val mapY: Double,
    @SerialName("raw_map_x_m") val rawMapX: Double,
    @SerialName("raw_map_y_m") val rawMapY: Double,
    @SerialName("map_alignment_deg") val mapAlignmentDeg: Double,
    @SerialName("heading_deg") val headingDeg: Double,
    @SerialName("rotation_degrees") val rotationDegrees: Int,
    @SerialName("blur_score") val blurScore: Double,
    @SerialName("faces_blurred") val facesBlurred: Int,
)
