/*
 * Picks which route advertisements may appear on a store map and draws the sponsored-offer marker:
 * a gold disc with a light halo, an ink outline, a four-pointed star and a center dot. The marker
 * drawing is a DrawScope extension, so any canvas can call it. SponsoredOfferBadge scales it to
 * fit its own canvas, and SponsoredLegendItem pairs that badge with a text label.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.ui.design.TreasureColors

internal val SponsoredMarkerColor = Color(0xFFE1A72D)
internal val SponsoredCardColor = Color(0xFFFFF7E5)

internal fun visibleRouteAdvertisements(
    mapId: Long,
    route: ShoppingRouteRecord?,
    advertisements: List<RouteAdvertisementRecord>,
): List<RouteAdvertisementRecord> {
    // Ads appear only while a route is active on this same map, and then only ads tied to this
    // map. Example: with mapId 5 and a route on map 5, ads on maps 5 and 7 yield just the map-5
    // ad, while no route yields none.
    if (route == null || route.storeMapId != mapId) return emptyList()
    return advertisements.filter { ad -> ad.storeMapId == mapId }
}

/**
 * The default radius converts 9dp to pixels at the current density. The layers are drawn in order
 * and each paints over the last: a halo 3dp wider than the disc, the gold fill, a 1dp outline,
 * then the star and the dot.
 */
internal fun DrawScope.drawSponsoredMarker(center: Offset, radius: Float = 9.dp.toPx()) {
    drawCircle(TreasureColors.paper.copy(alpha = 0.98f), radius = radius + 3.dp.toPx(), center = center)
    drawCircle(SponsoredMarkerColor, radius = radius, center = center)
    drawCircle(TreasureColors.ink.copy(alpha = 0.55f), radius = radius, center = center, style = Stroke(width = 1.dp.toPx()))

    // Four-pointed star drawn on top of the marker disc
    val outer = radius * 0.55f
    // Star tips sit 0.55 of the radius out along each axis, and its waist vertices sit 0.18 out on
    // the diagonals. For a 20px radius, that puts the tips 11px out and the waist points 3.6px
    // out.
    val inner = radius * 0.18f
    // The path alternates tip and waist points, running top, right, bottom and left around the
    // center.
    val star = Path().apply {
        moveTo(center.x, center.y - outer)
        lineTo(center.x + inner, center.y - inner)
        lineTo(center.x + outer, center.y)
        lineTo(center.x + inner, center.y + inner)
        lineTo(center.x, center.y + outer)
        lineTo(center.x - inner, center.y + inner)
        lineTo(center.x - outer, center.y)
        lineTo(center.x - inner, center.y - inner)
        close()
    }
    drawPath(star, TreasureColors.paper)
    // A small ink dot, 0.11 of the radius, marks the center over the star.
    drawCircle(TreasureColors.ink.copy(alpha = 0.78f), radius = radius * 0.11f, center = center)
}

@Composable
internal fun SponsoredOfferBadge(modifier: Modifier = Modifier) {
    // The canvas has no text, so the semantics description gives accessibility services a label.
    Canvas(
        modifier = modifier.semantics { contentDescription = "Sponsored offer" },
    ) {
        // The marker is centered on the canvas with a radius of 35% of its smaller side, so an
        // 18dp badge gets a 6.3dp disc.
        drawSponsoredMarker(size.center, size.minDimension * 0.35f)
    }
}

@Composable
internal fun SponsoredLegendItem() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SponsoredOfferBadge(Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Sponsored offer", color = TreasureColors.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}
