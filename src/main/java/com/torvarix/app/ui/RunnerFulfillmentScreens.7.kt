package com.torvarix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.routing.closedRoute
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasurePage

// The route canvas that draws stops on a closed path, and the page, notice and
// feedback composables that frame the runner's messages.

@Composable
private fun RunnerPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    TreasurePage(title = title, onBack = onBack, content = content)

@Composable
private fun RunnerNotice(text: String) = Surface(
    shape = RoundedCornerShape(10.dp),
    color = TreasureColors.creamDeep,
) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(13.dp),
    )
}

@Composable
private fun RunnerRouteCanvas(points: List<StoreMapPoint>) {
    val routePoints = remember(points) {
        // Returns an empty list when there are no points, because first() and last() throw on an
        // empty list. remember(points) rebuilds the route only when the list changes.
        if (points.isEmpty()) emptyList() else closedRoute(points.first(), points.drop(1), points.last())
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = TreasureColors.darkSurface,
    ) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(1.8f).padding(16.dp)) {
            // Stops when there are fewer than two points, since no segment can be drawn.
            if (routePoints.size < 2) return@Canvas
            val minX = routePoints.minOf { it.x }
            val maxX = routePoints.maxOf { it.x }
            val minY = routePoints.minOf { it.y }
            val maxY = routePoints.maxOf { it.y }
            // Spans under 1 become 1 so the division below never hits zero. If every x is 5, each
            // point maps to x 0. With x from 10 to 30, a point at x 20 lands at half the width.
            val spanX = (maxX - minX).coerceAtLeast(1.0)
            val spanY = (maxY - minY).coerceAtLeast(1.0)
            // Scales a store map point into the canvas area.
            fun DrawScope.routeOffset(point: StoreMapPoint) = Offset(
                x = ((point.x - minX) / spanX * size.width).toFloat(),
                y = ((point.y - minY) / spanY * size.height).toFloat(),
            )
            routePoints.zipWithNext().forEach { (a, b) ->
                drawLine(TreasureColors.paper, routeOffset(a), routeOffset(b), strokeWidth = 5f, cap = StrokeCap.Round)
            }
            // Circles are drawn after the lines so they cover the segment ends. The start is
            // larger than the end marker.
            drawCircle(Color(0xFFF2B84B), radius = 9f, center = routeOffset(routePoints.first()))
            drawCircle(TreasureColors.paper, radius = 7f, center = routeOffset(routePoints.last()))
        }
    }
}

@Composable
private fun RunnerFeedback(error: String?, notice: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 10.dp)) }
    // The spacer is added only when a notice is shown.
    notice?.let { Spacer(Modifier.height(8.dp)); RunnerNotice(it) }
}
