/*
 * Models a store map's geometry for kotlinx.serialization: a graph of nodes and edges plus
 * outlines, each given as a list of points.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes, falling back to version 1,
 * "meters" or an empty list; the nested lists hold one point list per outline.
 */
@Serializable
data class StoreMapGeometry(
    @SerialName("format_version") val formatVersion: Int = 1,
    val units: String = "meters",
    val nodes: List<StoreMapNode> = emptyList(),
    val edges: List<StoreMapEdge> = emptyList(),
    @SerialName("floor_outline") val floorOutline: List<StoreMapPoint> = emptyList(),
    @SerialName("walkable_areas") val walkableAreas: List<List<StoreMapPoint>> = emptyList(),
    @SerialName("obstacle_outlines") val obstacleOutlines: List<List<StoreMapPoint>> = emptyList(),
    val shelves: List<StoreMapShelf> = emptyList(),
    @SerialName("uncertain_outlines") val uncertainOutlines: List<List<StoreMapPoint>> = emptyList()
)
