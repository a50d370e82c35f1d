package com.torvarix.app.mapping

/** A planned still capture position. */
data class StillsPlanEntry(
    val timestampNs: Long,
    val rawMapX: Double,
    val rawMapY: Double,
    val mapX: Double,
    val mapY: Double,
    val mapAlignmentDeg: Double,
    val headingDeg: Double,
    val blurScore: Double,
)
