/*
 * Draws the custom visuals on Canvas and wraps Material 3 pieces in the design's colours: a logo
 * mark, a set of line icons, pill buttons, a switch, section headings, list rows and a sign-in
 * prompt. TreasureIcon is the shared drawing routine, and every composable here that shows an icon
 * calls it. Its default tint comes from LocalTreasureIconColor, so a parent can recolour a whole
 * subtree by providing that local. Geometry is written as fractions of the canvas, or for the mark
 * as a 36-unit grid, so glyphs scale to whatever size the caller gives. Colours come from
 * TreasureColors and text styles from MaterialTheme.typography.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Icon tint provided to descendants; defaults to Ink. */
val LocalTreasureIconColor = compositionLocalOf { TreasureColors.ink }

/**
 * Store shown in the top bar's store pill. The null default means no pill, and TreasureTopBar
 * reads this value for every page.
 */
val LocalHeaderStore: ProvidableCompositionLocal<HeaderStore?> = compositionLocalOf { null }

/**
 * Draws the logo mark into the box the modifier gives, keeping it square and centred. inverted
 * swaps the fill and mouth colours.
 */
@Composable
fun BrandMark(modifier: Modifier = Modifier, inverted: Boolean = false) {
    val fillColor = if (inverted) TreasureColors.paper else Color(0xFF080808)
    val mouthColor = if (inverted) Color(0xFF080808) else TreasureColors.paper
    Canvas(modifier = modifier.semantics { contentDescription = "Treasure Hunt" }) {
        // The mark is laid out on a 36x36 grid, scaled and centred in the canvas.
        val unit = minOf(size.width, size.height) / 36f
        // Example: a 48x36 canvas gives unit 1 and origin (6, 0), so the 36-unit square sits
        // centred horizontally with 6 spare pixels on each side.
        val origin = Offset((size.width - 36f * unit) / 2f, (size.height - 36f * unit) / 2f)
        // Background tile: a 34-unit rounded square inset one unit from each edge of the grid.
        drawRoundRect(fillColor, origin + Offset(1f * unit, 1f * unit), Size(34f * unit, 34f * unit), CornerRadius(3f * unit))
        // Open polyline in grid units, running from (18, 22) up, right, up, left and then down to
        // (10, 11.2). It is stroked, not filled.
        val mouthPath = Path().apply {
            moveTo(origin.x + 18f * unit, origin.y + 22f * unit)
            lineTo(origin.x + 18f * unit, origin.y + 18f * unit)
            lineTo(origin.x + 25f * unit, origin.y + 18f * unit)
            lineTo(origin.x + 25f * unit, origin.y + 8f * unit)
            lineTo(origin.x + 10f * unit, origin.y + 8f * unit)
            lineTo(origin.x + 10f * unit, origin.y + 11.2f * unit)
        }
        // The dash pattern of 2.6 units on and 2.4 off breaks the stroke into segments. Square
        // caps and miter joins keep the segment ends and corners sharp.
        drawPath(
            mouthPath,
            mouthColor,
            style = Stroke(
                width = 2.7f * unit,
                cap = StrokeCap.Square,
                join = StrokeJoin.Miter,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.6f * unit, 2.4f * unit)),
            ),
        )
        // A mouth-coloured disc with a smaller fill-coloured disc drawn over it leaves a ring 1.5
        // units wide (2.6 minus 1.1).
        drawCircle(mouthColor, 2.6f * unit, origin + Offset(18f * unit, 27.5f * unit))
        drawCircle(fillColor, 1.1f * unit, origin + Offset(18f * unit, 27.5f * unit))
        // The two diagonal lines below cross at (10, 16.4) to form an X, each 2.2 units thick.
        val eye = 2.2f * unit
        drawLine(mouthColor, origin + Offset(7.8f * unit, 14.2f * unit), origin + Offset(12.2f * unit, 18.6f * unit), eye, StrokeCap.Square)
        drawLine(mouthColor, origin + Offset(12.2f * unit, 14.2f * unit), origin + Offset(7.8f * unit, 18.6f * unit), eye, StrokeCap.Square)
    }
}

/**
 * Draws one glyph for type, with every coordinate a fraction of the canvas width or height so it
 * scales to the caller's size. The tint defaults to the nearest provided LocalTreasureIconColor.
 */
@Composable
fun TreasureIcon(
    type: TreasureIconType,
    modifier: Modifier = Modifier,
    tint: Color = LocalTreasureIconColor.current,
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke width is 8.5% of the shorter side, for example 2.04px on a 24px canvas. Dots and
        // thinner details are derived from it.
        val stroke = minOf(w, h) * 0.085f
        // Round caps for outlines drawn with style = base. The drawLine calls pass their own cap.
        val base = Stroke(width = stroke, cap = StrokeCap.Round)
        // Each TreasureIconType value has its own branch here, so a new value needs a matching
        // branch before it can be drawn.
        when (type) {
            TreasureIconType.Home -> {
                val path = Path().apply {
                    // House outline: the roof peaks at (0.5, 0.18) and the walls run down to 0.82,
                    // with a door notch between x 0.42 and 0.58. The path ends at the left eave
                    // without closing.
                    moveTo(w * 0.16f, h * 0.46f); lineTo(w * 0.5f, h * 0.18f); lineTo(w * 0.84f, h * 0.46f)
                    lineTo(w * 0.78f, h * 0.46f); lineTo(w * 0.78f, h * 0.82f); lineTo(w * 0.58f, h * 0.82f)
                    lineTo(w * 0.58f, h * 0.61f); lineTo(w * 0.42f, h * 0.61f); lineTo(w * 0.42f, h * 0.82f)
                    lineTo(w * 0.22f, h * 0.82f); lineTo(w * 0.22f, h * 0.46f)
                }
                drawPath(path, tint, style = base)
            }
            // Three rows at 28%, 50% and 72% of the height, each a filled dot with a radius of
            // 0.62 of the stroke, followed by a bar from x 0.34 to 0.82.
            TreasureIconType.List -> listOf(0.28f, 0.5f, 0.72f).forEach { y ->
                drawCircle(tint, stroke * 0.62f, Offset(w * 0.2f, h * y))
                drawLine(tint, Offset(w * 0.34f, h * y), Offset(w * 0.82f, h * y), stroke, StrokeCap.Round)
            }
            TreasureIconType.Hunt -> {
                // Circle radii scale with the width only, while centres use both axes, so circles
                // keep their places only on a square canvas. Every call in these files passes one
                // size for both axes.
                drawCircle(tint, w * 0.27f, Offset(w * 0.44f, h * 0.44f), style = base)
                drawLine(tint, Offset(w * 0.65f, h * 0.65f), Offset(w * 0.84f, h * 0.84f), stroke, StrokeCap.Round)
                // A small cross centred in the lens at (0.44, 0.44), drawn at three quarters of
                // the stroke width.
                drawLine(tint, Offset(w * 0.35f, h * 0.44f), Offset(w * 0.53f, h * 0.44f), stroke * 0.75f, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.44f, h * 0.35f), Offset(w * 0.44f, h * 0.53f), stroke * 0.75f, StrokeCap.Round)
            }
            TreasureIconType.Person -> {
                drawCircle(tint, w * 0.15f, Offset(w * 0.5f, h * 0.32f), style = base)
                // Open arc from 205° sweeping 130° clockwise to 335°. It passes over the top of
                // its oval, which starts at 0.48 of the height, to form shoulders under the head
                // circle.
                drawArc(
                    tint,
                    205f,
                    130f,
                    false,
                    Offset(w * 0.2f, h * 0.48f),
                    Size(w * 0.6f, h * 0.46f),
                    style = base,
                )
            }
            TreasureIconType.Search -> {
                drawCircle(tint, w * 0.25f, Offset(w * 0.42f, h * 0.42f), style = base)
                drawLine(tint, Offset(w * 0.61f, h * 0.61f), Offset(w * 0.82f, h * 0.82f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Arrow -> {
                drawLine(tint, Offset(w * 0.18f, h * 0.5f), Offset(w * 0.82f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.62f, h * 0.28f), Offset(w * 0.84f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.62f, h * 0.72f), Offset(w * 0.84f, h * 0.5f), stroke, StrokeCap.Round)
            }
            // Mirror of Arrow: the shaft runs right to left and the head points to x 0.18.
            TreasureIconType.Back -> {
                drawLine(tint, Offset(w * 0.82f, h * 0.5f), Offset(w * 0.2f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.42f, h * 0.28f), Offset(w * 0.18f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.42f, h * 0.72f), Offset(w * 0.18f, h * 0.5f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Close -> {
                drawLine(tint, Offset(w * 0.26f, h * 0.26f), Offset(w * 0.74f, h * 0.74f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.74f, h * 0.26f), Offset(w * 0.26f, h * 0.74f), stroke, StrokeCap.Round)
            }
            // Ring of radius 0.26 with a filled centre dot and four ticks, one per side. The ticks
            // stop at 0.22 from the edge, leaving a small gap before the ring at 0.24.
            TreasureIconType.Target -> {
                drawCircle(tint, w * 0.26f, Offset(w * 0.5f, h * 0.5f), style = base)
                drawCircle(tint, w * 0.07f, Offset(w * 0.5f, h * 0.5f))
                drawLine(tint, Offset(w * 0.5f, h * 0.06f), Offset(w * 0.5f, h * 0.22f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.5f, h * 0.78f), Offset(w * 0.5f, h * 0.94f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.06f, h * 0.5f), Offset(w * 0.22f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.78f, h * 0.5f), Offset(w * 0.94f, h * 0.5f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Pin -> {
                // Teardrop built from three cubic curves that start and end at the tip (0.5,
                // 0.88). The middle curve forms the rounded top around y 0.4, where the small ring
                // is centred.
                val path = Path().apply {
                    moveTo(w * 0.5f, h * 0.88f)
                    cubicTo(w * 0.42f, h * 0.72f, w * 0.25f, h * 0.57f, w * 0.25f, h * 0.4f)
                    cubicTo(w * 0.25f, h * 0.17f, w * 0.75f, h * 0.17f, w * 0.75f, h * 0.4f)
                    cubicTo(w * 0.75f, h * 0.57f, w * 0.58f, h * 0.72f, w * 0.5f, h * 0.88f)
                }
                drawPath(path, tint, style = base)
                drawCircle(tint, w * 0.07f, Offset(w * 0.5f, h * 0.4f), style = base)
            }
            // Body rectangle from y 0.28 to 0.80 with a lens circle. The three lines form a raised
            // top from x 0.34 to 0.66.
            TreasureIconType.Camera -> {
                drawRoundRect(tint, Offset(w * 0.12f, h * 0.28f), Size(w * 0.76f, h * 0.52f), CornerRadius(w * 0.09f), style = base)
                drawCircle(tint, w * 0.15f, Offset(w * 0.5f, h * 0.54f), style = base)
                drawLine(tint, Offset(w * 0.34f, h * 0.28f), Offset(w * 0.4f, h * 0.18f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.4f, h * 0.18f), Offset(w * 0.6f, h * 0.18f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.6f, h * 0.18f), Offset(w * 0.66f, h * 0.28f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Map -> {
                // Closed zigzag outline of three folded panels. The two vertical lines drawn after
                // it mark the folds at x 0.37 and 0.63.
                val path = Path().apply {
                    moveTo(w * 0.14f, h * 0.24f); lineTo(w * 0.37f, h * 0.16f); lineTo(w * 0.63f, h * 0.25f)
                    lineTo(w * 0.86f, h * 0.17f); lineTo(w * 0.86f, h * 0.76f); lineTo(w * 0.63f, h * 0.84f)
                    lineTo(w * 0.37f, h * 0.75f); lineTo(w * 0.14f, h * 0.83f); close()
                }
                drawPath(path, tint, style = base)
                drawLine(tint, Offset(w * 0.37f, h * 0.16f), Offset(w * 0.37f, h * 0.75f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.63f, h * 0.25f), Offset(w * 0.63f, h * 0.84f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Share -> {
                val a = Offset(w * 0.24f, h * 0.5f)
                val b = Offset(w * 0.72f, h * 0.25f)
                val c = Offset(w * 0.72f, h * 0.75f)
                // The lines are drawn before the circles so the stroked circles sit over the line
                // ends.
                drawLine(tint, a, b, stroke, StrokeCap.Round)
                drawLine(tint, a, c, stroke, StrokeCap.Round)
                drawCircle(tint, w * 0.1f, a, style = base)
                drawCircle(tint, w * 0.1f, b, style = base)
                drawCircle(tint, w * 0.1f, c, style = base)
            }
            TreasureIconType.Plus -> {
                drawLine(tint, Offset(w * 0.18f, h * 0.5f), Offset(w * 0.82f, h * 0.5f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.5f, h * 0.18f), Offset(w * 0.5f, h * 0.82f), stroke, StrokeCap.Round)
            }
            TreasureIconType.Check -> {
                // Open two-segment tick from the left, down to (0.4, 0.76), then up to the top
                // right.
                val path = Path().apply {
                    moveTo(w * 0.16f, h * 0.53f)
                    lineTo(w * 0.4f, h * 0.76f)
                    lineTo(w * 0.85f, h * 0.26f)
                }
                drawPath(path, tint, style = base)
            }
        }
    }
}

/**
 * Small uppercase label led by a 28x2dp gold rule. onDark switches the rule to goldGlow and the
 * text to paper.
 */
@Composable
fun Eyebrow(text: String, onDark: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .width(28.dp)
                .height(2.dp)
                .background(if (onDark) TreasureColors.goldGlow else TreasureColors.goldEdge),
        )
        Spacer(Modifier.width(10.dp))
        // Kotlin's uppercase() is locale-invariant, so the label renders the same under every
        // device locale.
        Text(
            text.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = if (onDark) TreasureColors.paper else TreasureColors.ink,
        )
    }
}

/** The Reward fill: bright gold at the top shading down to the gold edge at the bottom. */
private val treasureGoldMetallicBrush = Brush.verticalGradient(
    listOf(TreasureColors.gold, TreasureColors.goldGlow, TreasureColors.goldEdge),
)

/**
 * Pill-shaped 56dp button with a label and a trailing icon. style picks both the fill and the
 * content colour, and enabled only dims the button and blocks clicks.
 */
@Composable
fun PrimaryAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: TreasureIconType = TreasureIconType.Arrow,
    style: ActionStyle = ActionStyle.Ink,
    enabled: Boolean = true,
) {
    // The content colour pairs with the fill chosen below: paper on the ink or blue fills, ink on
    // the gold or paper fills.
    val content = when (style) {
        ActionStyle.Ink, ActionStyle.Primary -> TreasureColors.paper
        ActionStyle.Reward, ActionStyle.OnDark -> TreasureColors.ink
    }
    // RoundedCornerShape(50) means 50 percent corners, so the ends are fully round at any height.
    val pill = RoundedCornerShape(50)
    val background = when (style) {
        ActionStyle.Ink -> Modifier.background(TreasureColors.ink)
        ActionStyle.Primary -> Modifier.background(TreasureColors.blue)
        ActionStyle.Reward -> Modifier.background(treasureGoldMetallicBrush)
        ActionStyle.OnDark -> Modifier.background(TreasureColors.paper)
    }
    // OnDark buttons cast a shallower 2dp shadow; all other styles use 4dp.
    val elevation = if (style == ActionStyle.OnDark) 2.dp else 4.dp
    // Modifier order matters here: the height, then the clipping layer, then the fill, then the
    // click handler. indication = null means a press shows no ripple.
    Box(
        modifier
            .height(56.dp)
            .graphicsLayer {
                // The layer comes before background and clips to the pill, so the solid or
                // gradient fill is cut to the pill shape. The shadow follows the same shape.
                shadowElevation = elevation.toPx()
                shape = pill
                clip = true
                // A disabled button keeps its colours and is drawn at 45% opacity.
                alpha = if (enabled) 1f else 0.45f
            }
            .then(background)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long label shrink inside the row instead of pushing
            // the 20dp icon out. A short label keeps its natural width and is centred together
            // with the icon.
            Text(
                label,
                color = content,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(14.dp))
            TreasureIcon(icon, Modifier.size(20.dp), content)
        }
    }
}

/**
 * Material switch recoloured with a blue track when on and a switchOff track when off. The thumb
 * is paper in both states, and neither state draws a border.
 */
@Composable
fun TreasureSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The thumb carries a Check or Close glyph, tinted with the current track colour.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = TreasureColors.paper,
            checkedTrackColor = TreasureColors.blue,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = TreasureColors.paper,
            uncheckedTrackColor = TreasureColors.switchOff,
            uncheckedBorderColor = Color.Transparent,
        ),
        thumbContent = {
            TreasureIcon(
                if (checked) TreasureIconType.Check else TreasureIconType.Close,
                Modifier.size(SwitchDefaults.IconSize),
                if (checked) TreasureColors.blue else TreasureColors.switchOff,
            )
        },
    )
}

/**
 * Heading row in which the title takes all spare width, which pushes the optional action text to
 * the end.
 */
@Composable
fun SectionTitle(
    title: String,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f),
        )
        // The action is shown only when a click handler is also given. An action passed without
        // onAction is never rendered.
        if (action != null && onAction != null) {
            // The padding is applied after clickable, so the 8dp around the text is part of the
            // touch area.
            Text(
                action,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clickable(onClick = onAction)
                    .padding(8.dp),
            )
        }
    }
}

/**
 * Full-width tappable card holding an icon tile, a title over a subtitle, and a trailing arrow.
 * The whole surface handles the click.
 */
@Composable
fun ActionRow(
    title: String,
    subtitle: String,
    icon: TreasureIconType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            // Icon tile: a 22dp glyph centred in a 44dp creamDeep rounded square. No tint is
            // passed, so the glyph uses the inherited LocalTreasureIconColor.
            Box(
                Modifier.size(44.dp).background(TreasureColors.creamDeep, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { TreasureIcon(icon, Modifier.size(22.dp)) }
            Spacer(Modifier.width(13.dp))
            // The weighted column takes the width left after the tile and the arrow. The title
            // truncates after one line and the subtitle after two.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The trailing arrow also inherits its tint from LocalTreasureIconColor.
            TreasureIcon(TreasureIconType.Arrow, Modifier.size(17.dp))
        }
    }
}

/** A full-width 1dp rule in the line colour. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(TreasureColors.line))
}

/**
 * A sign-in prompt: the message over a full-width button. Drawn on a dark surface, so the button
 * takes the OnDark style and the text the surrounding content colour.
 */
@Composable
fun AccountGate(
    message: String,
    buttonLabel: String,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(Space.md))
        PrimaryAction(
            label = buttonLabel,
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
            icon = TreasureIconType.Person,
            style = ActionStyle.OnDark,
        )
    }
}
