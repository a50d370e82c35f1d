/*
 * Backs an interactive store map with pure helpers for tap hit-testing, pan limits and
 * gesture-frame checks, plus the colors used for the floor, shelves and route. Shelf shapes are
 * built by merging obstacle outlines with shelf metadata, colored from hex strings and labeled on
 * the native canvas with outlined text. A route's path is split into a walked part and a remaining
 * part by matching the visited stops, in position order, to path vertices, moving forward only.
 */
package com.torvarix.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord

/**
 * A stop this close to a path vertex matches that vertex at once and ends the search.
 */
private const val RouteVertexToleranceM = 0.05

internal val RoutePathColor = Color(0xFF2563EB)
internal val RouteWalkedColor = Color(0xFF9AA4B2)
internal val StoreMapCanvasColor = Color(0xFFE6E6E6)
internal val StoreMapFloorOutlineColor = Color(0xFFB3B3B3)
internal val StoreMapShelfColor = Color(0xFF4A4741)
internal val StoreMapShelfOutlineColor = Color(0xFF34322E)

internal fun storeMapMarkerAt(
    tapX: Float,
    tapY: Float,
    markers: List<StoreMapMarkerHit>,
    touchRadiusPx: Float,
): StoreMapMarkerHit? {
    // The nearest marker by squared distance wins, and on a tie the earlier marker in the list
    // wins; with radius 10, a marker at dx 6, dy 8 gives 100 ≤ 100, so it is hit.
    if (!tapX.isFinite() || !tapY.isFinite() || touchRadiusPx <= 0f) return null
    val touchRadiusSq = touchRadiusPx * touchRadiusPx
    return markers.asSequence().map { marker ->
        val dx = marker.screenX - tapX
        val dy = marker.screenY - tapY
        marker to (dx * dx + dy * dy)
    }.filter { (_, distanceSq) ->
        distanceSq <= touchRadiusSq
    }.minByOrNull { (_, distanceSq) -> distanceSq }?.first
}

/**
 * Allows half the overflow each way: content 800 at zoom 1.5 is 1200, and in a 1000 viewport it
 * may pan 100; content that fits gets 0.
 */
internal fun storeMapPanLimit(
    fittedContentPx: Float,
    viewportPx: Float,
    zoom: Float,
): Float = (((fittedContentPx * zoom) - viewportPx) / 2f).coerceAtLeast(0f)

/**
 * Never drops below 1 px, even when the obstruction covers the whole viewport.
 */
internal fun storeMapVisibleViewportHeight(
    viewportPx: Float,
    bottomObstructionPx: Float,
): Float = (viewportPx - bottomObstructionPx).coerceAtLeast(1f)

/**
 * A frame with no pressed pointer or any non-finite value is rejected.
 */
internal fun validStoreMapGestureFrame(
    pressedPointers: Int,
    zoomChange: Float,
    panX: Float,
    panY: Float,
    centroidX: Float,
    centroidY: Float,
): Boolean = pressedPointers > 0 &&
    zoomChange.isFinite() &&
    panX.isFinite() &&
    panY.isFinite() &&
    centroidX.isFinite() &&
    centroidY.isFinite()

/**
 * Fewer than three points cannot enclose an area, so nothing is drawn.
 */
internal fun displayFloorOutline(map: StoreMapRecord): List<StoreMapPoint> =
    map.geometry.floorOutline.takeIf { it.size >= 3 }.orEmpty()

internal fun displayShelfShapes(map: StoreMapRecord): List<StoreShelfShape> {
    val metadataShapes = map.geometry.shelves.filter { it.outline.size >= 3 }
    // Each obstacle outline takes the id, label and color of the first shelf with an exactly equal
    // outline; otherwise it gets a 1-based fixture id and the default color.
    val fixtureShapes = map.geometry.obstacleOutlines.mapIndexedNotNull { index, outline ->
        if (outline.size < 3) return@mapIndexedNotNull null
        val metadata = metadataShapes.firstOrNull { it.outline == outline }
        StoreShelfShape(
            id = metadata?.id ?: "fixture-${index + 1}",
            outline = outline,
            label = metadata?.label.orEmpty(),
            color = metadata?.color?.let { storeMapShelfColor(it) } ?: StoreMapShelfColor,
        )
    }
    // Fixtures come first, then the shelves that only exist as metadata.
    val fixtureOutlines = fixtureShapes.map { it.outline }
    // Shelves whose outline already matches a fixture are not drawn twice.
    return fixtureShapes + metadataShapes
        .filterNot { it.outline in fixtureOutlines }
        .map {
            StoreShelfShape(
                id = it.id,
                outline = it.outline,
                label = it.label,
                color = storeMapShelfColor(it.color),
            )
        }
}

internal fun storeMapShelfColor(value: String): Color {
    val digits = value.removePrefix("#")
    // Only six hex digits, with an optional leading '#', are accepted; any other form falls back
    // to the default shelf color.
    if (!digits.matches(Regex("[0-9A-Fa-f]{6}"))) return StoreMapShelfColor
    // Adds full alpha, so "#4A4741" becomes 0xFF4A4741.
    return Color((0xFF000000L) or digits.toLong(16))
}

// Dark text on light shelves, white text on dark ones.
internal fun storeMapShelfTextColor(color: Color): Color =
    if ((color.red * 0.299f) + (color.green * 0.587f) + (color.blue * 0.114f) > 0.61f) {
        // The weights give perceived brightness: white scores 1.0, so it gets dark text, while the
        // default shelf color scores about 0.28, so it gets white text.
        Color(0xFF173B2D)
    } else {
        Color.White
    }

/**
 * Averages the vertices rather than taking the area centroid: square (0,0),(2,0),(2,2),(0,2) gives
 * (1,1); an empty outline gives null.
 */
internal fun storeMapShelfCenter(shelf: StoreShelfShape): StoreMapPoint? = shelf.outline
    .takeIf { it.isNotEmpty() }
    ?.let { points ->
        StoreMapPoint(
            x = points.sumOf { it.x } / points.size,
            y = points.sumOf { it.y } / points.size,
        )
    }

internal fun DrawScope.drawStoreShelfLabel(
    shelf: StoreShelfShape,
    center: Offset,
    outlinePaint: Paint,
    textPaint: Paint,
) {
    val label = shelf.label.trim()
    if (label.isBlank()) return
    // Labels longer than 24 characters become 23 characters plus an ellipsis, so they never exceed
    // 24.
    val text = if (label.length <= 24) label else label.take(23) + "…"
    val textColor = storeMapShelfTextColor(shelf.color)
    val fontSizePx = 8.dp.toPx()
    // Moves the baseline down so the text sits around the center rather than above it.
    val baseline = center.y + fontSizePx * 0.34f
    // The halo contrasts with the text: translucent black behind white text, translucent white
    // behind dark text.
    outlinePaint.color = if (textColor == Color.White) {
        0x99000000.toInt()
    } else {
        0xAAFFFFFF.toInt()
    }
    outlinePaint.textAlign = Paint.Align.CENTER
    outlinePaint.textSize = fontSizePx
    outlinePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    outlinePaint.style = Paint.Style.STROKE
    outlinePaint.strokeWidth = 2.dp.toPx()
    // Both caller paints are overwritten; textPaint copies size, alignment and typeface, then
    // switches to fill, and the stroke is drawn first so the fill lies on top.
    textPaint.set(outlinePaint)
    textPaint.color = textColor.toArgb()
    textPaint.style = Paint.Style.FILL
    drawContext.canvas.nativeCanvas.drawText(text, center.x, baseline, outlinePaint)
    drawContext.canvas.nativeCanvas.drawText(text, center.x, baseline, textPaint)
}

internal fun routeDisplayMetrics(route: ShoppingRouteRecord): Pair<Double, Int> =
    route.distanceM to route.estimatedSeconds

/**
 * A one-point path gives an empty list, just like no path at all.
 */
internal fun routeDisplayPoints(route: ShoppingRouteRecord): List<StoreMapPoint> =
    route.pathPoints.takeIf { it.size > 1 }.orEmpty()

private fun routeVertexIndexFrom(
    points: List<StoreMapPoint>,
    target: StoreMapPoint,
    from: Int,
): Int? {
    // Searches only from `from` onward, so progress along the path never moves backward; it
    // returns null for a non-finite target or when no finite vertex remains.
    if (!target.x.isFinite() || !target.y.isFinite()) return null
    var closestIndex: Int? = null
    var closestDistanceSq = Double.POSITIVE_INFINITY
    for (index in from until points.size) {
        val point = points[index]
        if (!point.x.isFinite() || !point.y.isFinite()) continue
        val xDelta = point.x - target.x
        val yDelta = point.y - target.y
        val distanceSq = xDelta * xDelta + yDelta * yDelta
        // The first vertex within tolerance wins, even if a later one is closer; otherwise the
        // closest finite vertex is returned.
        if (distanceSq <= RouteVertexToleranceM * RouteVertexToleranceM) return index
        if (distanceSq < closestDistanceSq) {
            closestDistanceSq = distanceSq
            closestIndex = index
        }
    }
    return closestIndex
}

// Splits the path at the vertex reached by the last non-pending stop.
internal fun routeDisplaySegments(route: ShoppingRouteRecord): RouteDisplayPath {
    val points = routeDisplayPoints(route)
    if (points.size < 2) return RouteDisplayPath(emptyList(), emptyList())
    if (route.status == "completed") return RouteDisplayPath(points, emptyList())
    val orderedStops = route.stops.sortedBy { it.position }
    // Pending stops placed before this one still take part in the loop below.
    val latestVisitedStopIndex = orderedStops.indexOfLast { stop -> stop.status != "pending" }
    if (latestVisitedStopIndex < 0) return RouteDisplayPath(emptyList(), points)
    var currentVertexIndex = 0
    for (index in 0..latestVisitedStopIndex) {
        val point = routeStopPoint(orderedStops[index]) ?: continue
        // A stop that cannot be located leaves the index where it was.
        currentVertexIndex = routeVertexIndexFrom(points, point, currentVertexIndex) ?: currentVertexIndex
    }
    // Progress still at the first vertex counts as nothing walked.
    if (currentVertexIndex <= 0) return RouteDisplayPath(emptyList(), points)
    // The split vertex belongs to both lists so the two lines meet: with five points and index 2,
    // the walked part is 0..2 and the remaining part is 2..4.
    return RouteDisplayPath(
        points.subList(0, currentVertexIndex + 1),
        points.subList(currentVertexIndex, points.size),
    )
}

internal fun routeStartPoint(route: ShoppingRouteRecord): StoreMapPoint? = route.startPoint

internal fun routeStopPoint(stop: RouteStopRecord): StoreMapPoint? = stop.mapPoint

internal fun mapChecklistLocationLabel(
    entryId: Long,
    route: ShoppingRouteRecord?,
    progressSyncPending: Boolean,
): String = when {
    // Checks run in order, so a missing route outranks an unresolved entry, and that outranks a
    // pending sync.
    route == null -> "No route"
    entryId in route.unresolvedEntryIds -> "Choose product"
    progressSyncPending -> "Adding"
    else -> "Update route"
}
