/*
 * Accepts a requested map point only if it lies inside the floor outline and outside every
 * obstacle outline. A floor with fewer than three points sets no bound. The test is an even-odd
 * ray cast.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord

internal data class IndoorMapSelection(val point: StoreMapPoint)

internal fun selectIndoorMapPoint(
    map: StoreMapRecord,
    requested: StoreMapPoint,
): IndoorMapSelection? {
    val floor = displayFloorOutline(map)
    if (floor.size >= 3 && !pointInPolygon(requested, floor)) return null
    if (map.geometry.obstacleOutlines.any { pointInPolygon(requested, it) }) return null
    return IndoorMapSelection(requested)
}

private fun pointInPolygon(
    point: StoreMapPoint,
    polygon: List<StoreMapPoint>,
): Boolean {
    if (polygon.size < 3) return false
    var inside = false
    for (current in polygon.indices) {
        val a = polygon[current]
        val b = polygon[(current + polygon.size - 1) % polygon.size]
        val crossesRay = a.y > point.y != b.y > point.y
        if (!crossesRay) continue
        // crossesRay puts a.y and b.y on opposite sides of point.y, so b.y - a.y is never zero
        // here.
        val xAtRay = (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
        if (point.x < xAtRay) inside = !inside
    }
    return inside
}
