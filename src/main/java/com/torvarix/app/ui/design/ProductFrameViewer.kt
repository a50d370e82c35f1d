/*
 * Shows a captured frame image in a full-screen dialog with a zoomable picture, a dimmed surround
 * and an outlined capture box, above a band with the title and actions. ProductThumbnail owns the
 * open/closed flag and puts ProductFrameDialog into composition. The dialog loads the frame by URL
 * through RemoteFrames.load and shows a spinner, an error line or ZoomableFrame. ZoomableFrame
 * keeps scale and offset state per bitmap; its two gesture handlers write that state, and the
 * graphics layer and the box canvas read it. The dialog closes on a vertical swipe over the
 * backdrop, the Done pill or its replacement, the top-right close button, or the platform's
 * dismiss request.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs

// ============================================================================
// Hunt frame viewer
// One dialog: the picture, big, on a dark backdrop. Everything outside the
// capture frame is dimmed and the frame itself is outlined.
// ============================================================================

@Composable
fun ProductFrameDialog(
    frameUrl: String,
    title: String,
    subtitle: String,
    bbox: List<Int>,
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit = {},
    /** Replaces the Done pill right of the title; it receives onDismiss. */
    primaryAction: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
) {
    // With usePlatformDefaultWidth off, the content can span the whole screen width instead of the
    // platform's narrower dialog width. onDismissRequest covers back presses and outside taps.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The state starts as null, which selects the spinner, and loading restarts when frameUrl
        // changes. bbox is passed to the loader but is not a key, so a new bbox with the same URL
        // does not reload.
        val frame by produceState<FrameResult?>(null, frameUrl) {
            value = RemoteFrames.load(frameUrl, bbox)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xE6101010))
                .pointerInput(Unit) {
                    // These totals live inside the pointerInput block, so they outlast a single
                    // drag; they are zeroed at each drag start and on cancel.
                    var totalX = 0f
                    var totalY = 0f
                    // Only vertical deltas reach onVerticalDrag. When the finger lifts, the summed
                    // vertical travel must exceed 90 px in either direction: a 120 px swipe down
                    // closes the dialog, and a 60 px one leaves it open.
                    detectVerticalDragGestures(
                        onDragStart = {
                            totalX = 0f
                            totalY = 0f
                        },
                        onDragEnd = {
                            if (abs(totalY) > abs(totalX) * 1.25f && abs(totalY) > 90f) onDismiss()
                        },
                        onDragCancel = {
                            totalX = 0f
                            totalY = 0f
                        },
                        onVerticalDrag = { _, delta ->
                            totalY += delta
                        },
                    )
                },
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                // weight(1f) gives the picture whatever height the info band leaves. clipToBounds
                // stops the scaled graphics layer of a zoomed image from painting over that band.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Three cases: null means still loading, a result whose image is null means
                    // loading failed, and anything else shows the picture.
                    when (val loaded = frame) {
                        null -> CircularProgressIndicator(color = TreasureColors.paper)
                        else -> {
                            val image = loaded.image
                            if (image != null) {
                                // The box drawn is the one carried in the loaded result, not the
                                // bbox argument of this dialog.
                                ZoomableFrame(image = image, bbox = loaded.bbox)
                            } else {
                                Text(
                                    "This picture could not be loaded.",
                                    color = TreasureColors.darkMuted,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    }
                }
                // The info band has no weight, so it is measured at its natural height first and
                // the weighted picture area takes the rest.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xF21A1A1A))
                        .padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title column takes the width left over by the
                        // right-hand action.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = title,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                color = TreasureColors.paper,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A blank subtitle is left out entirely, so no empty line adds height.
                            if (subtitle.isNotBlank()) {
                                Text(
                                    text = subtitle,
                                    color = TreasureColors.darkMuted,
                                    fontSize = 13.sp,
                                )
                            }
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = "Pinch to zoom, double-tap to reset.",
                                color = TreasureColors.darkMuted,
                                fontSize = 12.sp,
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        // The right-hand pill is the primary action: every
                        // call site gets the same Done pill unless an action
                        // needs to supplant it.
                        val primary = primaryAction
                        // A replacement action gets onDismiss so it can close the dialog itself
                        // after doing its own work.
                        if (primary != null) {
                            primary(onDismiss)
                        } else {
                            FramePillButton(
                                label = "Done",
                                emphasized = true,
                                accessibilityText = "Close the picture",
                                onClick = onDismiss,
                            )
                        }
                    }
                    // Extra actions sit under the title row, at the full width of the band.
                    actions()
                }
            }
            // Always-reachable close affordance up top-right, so even the
            // primary-action form can be dismissed.
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // This button is declared after the Column in the same Box, so it draws on top and
                // gets touches first. Its 48 dp size gives a finger-sized target around the 22 dp
                // icon.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(Shape.pill)
                        .background(Color(0xE6101010))
                        .clickable(
                            onClickLabel = "Close the picture",
                            onClick = onDismiss,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    TreasureIcon(
                        TreasureIconType.Close,
                        Modifier.size(22.dp),
                        tint = TreasureColors.paper,
                    )
                }
            }
        }
    }
}

// A pill-shaped action for the frame dialog's header band.
@Composable
fun FramePillButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    accessibilityText: String? = null,
    onClick: () -> Unit,
) {
    // A disabled pill is never gold, even when it is emphasized. Ink text is likewise used only
    // when the pill is both emphasized and enabled.
    val fill = when {
        // A disabled pill is checked first, so the faint fill wins even when emphasized is true.
        !enabled -> Color(0x33FFFFFF)
        emphasized -> TreasureColors.gold
        else -> Color(0x1FFFFFFF)
    }
    // Modifier order matters here. Clip comes before background so the fill takes the pill shape,
    // and clickable comes before padding so the padded area is part of the tap target. enabled =
    // false turns off clicks.
    Text(
        label,
        modifier = modifier
            .clip(Shape.pill)
            .background(fill)
            .clickable(enabled = enabled, onClickLabel = accessibilityText, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        color = if (emphasized && enabled) TreasureColors.ink else TreasureColors.paper,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

// The thumbnail opens the frame dialog only when the item has a frame.
@Composable
fun ProductThumbnail(
    thumbnailUrl: String,
    frameUrl: String,
    frameBbox: List<Int>,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    actions: @Composable () -> Unit = {},
    primaryAction: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
) {
    // Keying on frameUrl resets the flag to closed whenever the thumbnail is reused for a
    // different frame.
    var showing by remember(frameUrl) { mutableStateOf(false) }
    // A blank thumbnail URL is passed as null. When frameUrl is blank, both the description and
    // onEnlarge are null, and onEnlarge is the only path that sets showing to true.
    RemoteThumbnail(
        url = thumbnailUrl.ifBlank { null },
        contentDescription = if (frameUrl.isBlank()) null else "Picture of $title",
        modifier = modifier,
        size = size,
        onEnlarge = if (frameUrl.isBlank()) null else { { showing = true } },
    )
    // Dismissing sets showing to false, which removes the dialog from composition; opening it
    // again starts a new load.
    if (showing) {
        ProductFrameDialog(
            frameUrl = frameUrl,
            title = title,
            subtitle = subtitle,
            bbox = frameBbox,
            onDismiss = { showing = false },
            actions = actions,
            primaryAction = primaryAction,
        )
    }
}

/**
 * Zoom, pan and measured size are all keyed on the bitmap, so a newly loaded image starts back at
 * fit with no offset.
 */
@Composable
private fun ZoomableFrame(image: ImageBitmap, bbox: List<Int>) {
    var scale by remember(image) { mutableFloatStateOf(1f) }
    var offsetX by remember(image) { mutableFloatStateOf(0f) }
    var offsetY by remember(image) { mutableFloatStateOf(0f) }
    // Size of the drawn image, measured here rather than taken from the
    // viewport, so panning clamps to the picture instead of to the screen.
    var drawn by remember(image) { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Fit every pixel inside the screen: a wide frame in portrait is
        // bounded by width and its top/bottom strips letterbox instead of
        // running off the sides; in landscape the screen's height is the
        // bound and the whole image clears it just the same.
        val aspect = image.width.toFloat() / image.height.toFloat()
        // The aspect ratios decide which side limits the fit. A 1600x900 image has aspect 1.78; in
        // a 400x700 dp area (aspect 0.57), aspect > containerAspect, so width is matched first,
        // giving 400x225. A 900x1600 image in an 800x400 area is matched by height, giving
        // 225x400.
        val containerAspect = maxWidth.value / maxHeight.value
        Box(
            modifier = Modifier
                .aspectRatio(aspect, matchHeightConstraintsFirst = aspect < containerAspect)
                .onSizeChanged { drawn = it }
                .pointerInput(image) {
                    // The new scale is clamped to 1..6 before the pan limits are worked out, so
                    // zooming out also pulls the offset back in. For example, drawn 1000 px wide
                    // at scale 2 gives maxX 500, so offsetX stays within -500..500. At scale 1
                    // both limits are 0, which forces the offsets to 0.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, 6f)
                        // Keep the picture's edges from leaving the viewport.
                        val maxX = (scale - 1f) * drawn.width / 2f
                        val maxY = (scale - 1f) * drawn.height / 2f
                        offsetX = (offsetX + pan.x).coerceIn(-maxX, maxX)
                        offsetY = (offsetY + pan.y).coerceIn(-maxY, maxY)
                    }
                }
                .pointerInput(image) {
                    // Double-tap toggles between fit and 2.5x zoom.
                    detectTapGestures(
                        onDoubleTap = {
                            if (scale > 1f) {
                                // Going back to fit also clears the offsets. Otherwise the image
                                // would stay shifted, because the pan clamp only runs again on the
                                // next transform gesture.
                                scale = 1f
                                offsetX = 0f
                                offsetY = 0f
                            } else {
                                // The offsets are already 0 at scale 1, so this zooms in on the
                                // centre. The graphics layer scales around its centre by default.
                                scale = 2.5f
                            }
                        },
                    )
                }
                .graphicsLayer {
                    // The layer scales and shifts only what is drawn; the layout size stays the
                    // same. That is why drawn, taken from onSizeChanged, stays the unscaled basis
                    // for the pan clamp.
                    scaleX = scale
                    scaleY = scale
                    translationX = offsetX
                    translationY = offsetY
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Fit inside a box that already has the bitmap's aspect ratio fills the box exactly.
            // Canvas coordinates therefore map to the same fraction of the picture.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The capture frame is drawn only for a complete four-value box.
            if (bbox.size == 4) {
                // Each Int coordinate is divided by a Float, so nothing is truncated. For example,
                // bbox [250, 100, 750, 600] on an 800x600 box gives left 200, top 60, right 600,
                // bottom 360.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val left = bbox[0] / BBOX_SCALE * size.width
                    val top = bbox[1] / BBOX_SCALE * size.height
                    val right = bbox[2] / BBOX_SCALE * size.width
                    val bottom = bbox[3] / BBOX_SCALE * size.height
                    // A box that is inverted or has zero width or height draws neither the dimming
                    // nor the outline.
                    if (right > left && bottom > top) {
                        // The four bands do not overlap. The top and bottom bands span the full
                        // width, and the side strips cover only the rows between top and bottom,
                        // so the darkening is even everywhere.
                        val dim = Color(0x8C000000)
                        // Dim everything outside the frame so the framed
                        // item stands out.
                        drawRect(dim, Offset.Zero, Size(size.width, top))
                        drawRect(
                            dim,
                            Offset(0f, bottom),
                            Size(size.width, size.height - bottom),
                        )
                        drawRect(dim, Offset(0f, top), Size(left, bottom - top))
                        drawRect(
                            dim,
                            Offset(right, top),
                            Size(size.width - right, bottom - top),
                        )
                        // The frame stays the same width on screen at every
                        // zoom level - drawn on the fitted image it would
                        // balloon as the picture is zoomed in.
                        drawRect(
                            color = Color(0xCC000000),
                            topLeft = Offset(left, top),
                            size = Size(right - left, bottom - top),
                            style = Stroke(width = 10f / scale),
                        )
                        // Both strokes are centred on the same edge. The 5 px gold line therefore
                        // sits inside the 10 px dark one, with a dark rim of about 2.5 px on each
                        // side. Dividing by scale and then being scaled by the layer keeps these
                        // widths constant on screen.
                        drawRect(
                            color = TreasureColors.gold,
                            topLeft = Offset(left, top),
                            size = Size(right - left, bottom - top),
                            style = Stroke(width = 5f / scale),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Box coordinates are in thousandths of the drawn picture's width or height: 0 is the left or top
 * edge, 500 the middle and 1000 the far edge.
 */
private const val BBOX_SCALE = 1000f
