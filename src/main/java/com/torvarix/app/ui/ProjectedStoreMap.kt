/*
 * Holds store-map geometry already turned into Compose drawing types, with map nodes,
 * advertisements and stops each paired with an on-screen position.
 */
package com.torvarix.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.StoreMapNode

/**
 * Private, so only code in this file can build it; each Path is nullable, so drawing code must
 * handle a missing layer.
 */
private data class ProjectedStoreMap(
    val centerY: Double,
    val floorPath: Path?,
    val shelves: List<ProjectedShelf>,
    val walkedPath: Path?,
    val routePath: Path?,
    val nodes: List<Pair<StoreMapNode, Offset>>,
    val advertisements: List<Pair<RouteAdvertisementRecord, Offset>>,
    val stops: List<ProjectedRouteStop>,
)
