/*
 * Draws an indoor store map and a shopping route on one Compose Canvas and turns taps into marker
 * hits. The floor outline and shelf shapes are derived once per map. Both the tap handler and the
 * draw pass build the same viewport from those shapes, the canvas size and the padding, so a tap
 * lines up with what was drawn. Drawing runs back to front: floor, shelves with labels, route
 * line, start dot, sponsored markers, then numbered stops on top.
 */
package com.torvarix.app.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.ui.design.TreasureColors

/**
 * The store floor with its shelves, the route line (walked part grey), numbered stops and
 * sponsored offers. Any press calls [onInteractionStart]; a tap near a stop or an offer hands it to
 * [onMarkerTap].
 */
@Composable
internal fun RouteMapCanvas(
    route: ShoppingRouteRecord?,
    map: StoreMapRecord,
    onInteractionStart: () -> Unit,
    modifier: Modifier = Modifier,
    advertisements: List<RouteAdvertisementRecord> = emptyList(),
    selectedStopId: Long? = null,
    onMarkerTap: ((StoreMapMarkerHit) -> Unit)? = null,
) {
    // Keyed on map.id and map.geometry, so a changed geometry for the same map is recomputed while
    // ordinary recompositions reuse the shapes.
    val outline = remember(map.id, map.geometry) { displayFloorOutline(map) }
    val shelves = remember(map.id, map.geometry) { displayShelfShapes(map) }
    // Native Paint objects are made once and reused on every frame; the number paint's size and
    // colour are set again on each draw.
    val labelPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val haloPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val numberPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    val paddingPx = with(LocalDensity.current) { 14.dp.toPx() }
    val touchRadiusPx = with(LocalDensity.current) { 24.dp.toPx() }

    Canvas(
        modifier
            .background(StoreMapCanvasColor)
            .semantics { contentDescription = "Store map with your route" }
            .pointerInput(map.id, route, advertisements, onMarkerTap) {
                detectTapGestures(
                    onPress = { onInteractionStart() },
                    onTap = { tap ->
                        val viewport = indoorMapViewport(outline, size.width.toFloat(), size.height.toFloat(), paddingPx)
                            ?: return@detectTapGestures
                        val markers = route?.stops.orEmpty().mapNotNull { stop ->
                            routeStopPoint(stop)?.let { viewport.screenPoint(it) }
                                ?.let { StoreMapMarkerHit(StoreMapMarkerKind.Item, stop.id, it.x, it.y) }
                        } + advertisements.map { ad ->
                            val at = viewport.screenPoint(StoreMapPoint(ad.mapX, ad.mapY))
                            StoreMapMarkerHit(StoreMapMarkerKind.SponsoredOffer, ad.id, at.x, at.y)
                        }
                        storeMapMarkerAt(tap.x, tap.y, markers, touchRadiusPx)?.let { onMarkerTap?.invoke(it) }
                    },
                )
            },
    ) {
        val viewport = indoorMapViewport(outline, size.width, size.height, paddingPx) ?: return@Canvas
        // The first point starts the path and each later point extends it; an empty list yields an
        // empty path.
        fun pathOf(points: List<StoreMapPoint>, close: Boolean) = Path().apply {
            points.forEachIndexed { index, point ->
                val at = viewport.screenPoint(point)
                if (index == 0) moveTo(at.x, at.y) else lineTo(at.x, at.y)
            }
            if (close) close()
        }
        val floor = pathOf(outline, close = true)
        drawPath(floor, TreasureColors.paper)
        drawPath(floor, StoreMapFloorOutlineColor, style = Stroke(width = 1.5.dp.toPx()))
        shelves.forEach { shelf ->
            val shelfPath = pathOf(shelf.outline, close = true)
            drawPath(shelfPath, shelf.color)
            drawPath(shelfPath, StoreMapShelfOutlineColor, style = Stroke(width = 1.dp.toPx()))
            storeMapShelfCenter(shelf)?.let { center ->
                drawStoreShelfLabel(shelf, viewport.screenPoint(center), haloPaint, labelPaint)
            }
        }
        if (route == null) return@Canvas

        val segments = routeDisplaySegments(route)
        val lineWidth = 4.dp.toPx()
        // A line needs at least two points, so a segment with zero or one point is not drawn.
        if (segments.walked.size > 1) drawPath(pathOf(segments.walked, close = false), RouteWalkedColor, style = Stroke(lineWidth))
        if (segments.remaining.size > 1) drawPath(pathOf(segments.remaining, close = false), RoutePathColor, style = Stroke(lineWidth))
        routeStartPoint(route)?.let { start ->
            drawCircle(TreasureColors.blue, radius = 6.dp.toPx(), center = viewport.screenPoint(start))
        }
        advertisements.forEach { ad -> drawSponsoredMarker(viewport.screenPoint(StoreMapPoint(ad.mapX, ad.mapY))) }

        numberPaint.textSize = 10.dp.toPx()
        numberPaint.color = TreasureColors.paper.toArgb()
        // Sorting by position draws later stops over earlier ones where their circles overlap.
        route.stops.sortedBy { it.position }.forEach { stop ->
            val at = viewport.screenPoint(routeStopPoint(stop) ?: return@forEach)
            // The selected stop is drawn at 13 dp instead of 10 dp and gets an ink ring; every
            // stop sits on a paper halo 2 dp wider.
            val radius = if (stop.id == selectedStopId) 13.dp.toPx() else 10.dp.toPx()
            val fill = when (stop.status) {
                "picked" -> TreasureColors.success
                "skipped" -> RouteWalkedColor
                else -> RoutePathColor
            }
            drawCircle(TreasureColors.paper, radius = radius + 2.dp.toPx(), center = at)
            drawCircle(fill, radius = radius, center = at)
            if (stop.id == selectedStopId) {
                drawCircle(TreasureColors.ink, radius = radius, center = at, style = Stroke(2.dp.toPx()))
            }
            // drawText treats y as the baseline, so adding 0.35 of the text size lowers the digits
            // toward the circle's centre. At 2x density the 10 dp size is 20 px and the shift is 7
            // px. Position 0 is labelled 1.
            drawContext.canvas.nativeCanvas.drawText("${stop.position + 1}", at.x, at.y + numberPaint.textSize * 0.35f, numberPaint)
        }
    }
}
