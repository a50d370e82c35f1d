/*
 * Draws a store floor map on a Compose Canvas: the floor outline, shelf polygons with labels, and
 * an optional marker for one point. It can also turn taps back into map coordinates. The outline
 * and shelves are cached with remember on the record id and geometry. The draw pass and the tap
 * handler each build a viewport the same way, from the outline, the current canvas size and the
 * same padding, so screen and map coordinates agree. indoorMapViewport fits the outline's bounding
 * box into the canvas, and the viewport's screenPoint and mapPoint do the two conversions.
 */
package com.torvarix.app.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.ui.design.TreasureColors
import kotlin.math.min

@Composable
fun IndoorLocationMap(
    record: StoreMapRecord,
    point: StoreMapPoint?,
    confirmed: Boolean,
    onPointSelected: ((StoreMapPoint) -> Unit)? = null
) {
    // This is recomputed only when record.id or record.geometry changes, and the tap handler's
    // keys also depend on it.
    val outline = remember(record.id, record.geometry) { displayFloorOutline(record) }
    val shelves = remember(record.id, record.geometry) { displayShelfShapes(record) }
    // Both Paint objects survive recomposition, so drawStoreShelfLabel reuses the same two
    // instances on every draw.
    val labelPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val haloPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val density = LocalDensity.current
    val viewportPaddingPx = with(density) { 14.dp.toPx() }
    val semanticDescription = if (point == null) {
        "Store floor map."
    } else if (confirmed) {
        "Confirmed indoor shelf location on the store floor map."
    } else {
        "Unconfirmed indoor shelf location on the store floor map."
    }
    val interactiveSemanticDescription =
        "Store floor map. Tap the walkable aisle beside the photographed item."

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(StoreMapCanvasColor, MaterialTheme.shapes.small)
            .then(
                if (onPointSelected == null) {
                    Modifier.semantics { contentDescription = semanticDescription }
                } else {
                    Modifier
                        .pointerInput(record.id, outline, viewportPaddingPx, onPointSelected) {
                            detectTapGestures { tapPosition ->
                                val viewport = indoorMapViewport(
                                    outline = outline,
                                    width = size.width.toFloat(),
                                    height = size.height.toFloat(),
                                    padding = viewportPaddingPx
                                )
                                // A tap is dropped when there is no viewport, meaning an empty
                                // outline or zero size, or when mapPoint returns null.
                                val mapPoint = viewport?.mapPoint(tapPosition)
                                if (mapPoint != null) {
                                    onPointSelected(mapPoint)
                                }
                            }
                        }
                        .semantics { contentDescription = interactiveSemanticDescription }
                }
            )
    ) {
        // With an empty outline or a non-positive canvas size, nothing is drawn at all.
        val viewport = indoorMapViewport(
            outline = outline,
            width = size.width,
            height = size.height,
            padding = viewportPaddingPx
        ) ?: return@Canvas

        // Fewer than three points enclose no area, so the floor is skipped, but shelves are still
        // drawn.
        if (outline.size >= 3) {
            val floorPath = Path().apply {
                val first = viewport.screenPoint(outline.first())
                moveTo(first.x, first.y)
                outline.drop(1).forEach { outlinePoint ->
                    val screen = viewport.screenPoint(outlinePoint)
                    lineTo(screen.x, screen.y)
                }
                close()
            }
            // The fill is drawn before the stroke so the border stays on top.
            drawPath(floorPath, TreasureColors.paper)
            drawPath(
                path = floorPath,
                color = StoreMapFloorOutlineColor,
                style = Stroke(width = 1.5.dp.toPx())
            )
        }

        shelves.forEach { shelf ->
            if (shelf.outline.size >= 3) {
                val shelfPath = Path().apply {
                    val first = viewport.screenPoint(shelf.outline.first())
                    moveTo(first.x, first.y)
                    shelf.outline.drop(1).forEach { shelfPoint ->
                        val screen = viewport.screenPoint(shelfPoint)
                        lineTo(screen.x, screen.y)
                    }
                    close()
                }
                drawPath(shelfPath, shelf.color)
                drawPath(
                    path = shelfPath,
                    color = StoreMapShelfOutlineColor,
                    style = Stroke(width = 1.0.dp.toPx())
                )
                // Only shelves for which storeMapShelfCenter finds a center get a label.
                storeMapShelfCenter(shelf)?.let { center ->
                    drawStoreShelfLabel(
                        shelf = shelf,
                        center = viewport.screenPoint(center),
                        outlinePaint = haloPaint,
                        textPaint = labelPaint
                    )
                }
            }
        }

        // The marker is a 12dp paper halo under an 8dp disc with a 1dp ink ring. The disc uses the
        // success color when confirmed and a fixed orange-red otherwise.
        if (point != null) {
            val center = viewport.screenPoint(point)
            drawCircle(
                color = TreasureColors.paper,
                radius = 12.dp.toPx(),
                center = center
            )
            drawCircle(
                color = if (confirmed) TreasureColors.success else Color(0xFFD95F43),
                radius = 8.dp.toPx(),
                center = center
            )
            drawCircle(
                color = TreasureColors.ink,
                radius = 8.dp.toPx(),
                center = center,
                style = Stroke(width = 1.dp.toPx())
            )
        }
    }
}

// Fits the floor outline's bounding box into the canvas, leaving the padding on every side.
internal fun indoorMapViewport(
    outline: List<StoreMapPoint>,
    width: Float,
    height: Float,
    padding: Float
): IndoorMapViewport? {
    if (outline.isEmpty() || width <= 0f || height <= 0f) return null
    val minX = outline.minOf { it.x }
    val maxX = outline.maxOf { it.x }
    val minY = outline.minOf { it.y }
    val maxY = outline.maxOf { it.y }
    // Each extent is coerced to at least 1 so a single-point or straight-line outline cannot
    // divide by zero. For example, a 300×260 canvas with padding 14 leaves 272×232; an outline
    // spanning 20×10 gives scales 13.6 and 23.2, so width limits and 13.6 is used.
    val scale = min(
        (width - padding * 2f).coerceAtLeast(1f) / (maxX - minX).coerceAtLeast(1.0).toFloat(),
        (height - padding * 2f).coerceAtLeast(1f) / (maxY - minY).coerceAtLeast(1.0).toFloat()
    )
    // The viewport carries the box center, the scale and the canvas size that screenPoint and
    // mapPoint use.
    return IndoorMapViewport(
        centerX = (minX + maxX) / 2.0,
        centerY = (minY + maxY) / 2.0,
        scale = scale,
        width = width,
        height = height
    )
}
