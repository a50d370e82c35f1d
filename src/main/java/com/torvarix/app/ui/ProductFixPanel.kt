/*
 * Shows a step-by-step flow for correcting a product in a picture. ProductFixPanel draws the
 * prompt and secondary buttons, and ProductFixPrimaryAction draws the one emphasized button next
 * to it. Both read the same ProductFixState and ProductFixConfig, so their early exits and step
 * checks must stay in step. The step goes from Asking to OfferPin to Pinning. "Not sure", "Cancel"
 * and sending a pin each return it to Asking. A dropped pin is snapped to the nearest non-shelf
 * map node before it is handed to onPin.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.ui.design.FramePillButton
import com.torvarix.app.ui.design.TreasureColors
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlin.math.hypot
import kotlinx.coroutines.delay

/**
 * Because remember is keyed on key, a new key builds a fresh ProductFixState with its step and pin
 * reset; the same key keeps the state across recompositions.
 */
@Composable
fun rememberProductFixState(key: Long): ProductFixState = remember(key) { ProductFixState() }

/**
 * Secondary half of the flow; the emphasized button for each step comes from
 * ProductFixPrimaryAction.
 */
@Composable
fun ProductFixPanel(state: ProductFixState, config: ProductFixConfig) {
    // A non-positive placement id hides the whole flow; ProductFixPrimaryAction checks the same
    // condition and shows only Done.
    if (config.placementId <= 0) return
    Spacer(Modifier.height(12.dp))
    config.huntExpiresAt?.let { HuntCountdown(it) }
    config.message?.let { message ->
        Text(
            text = message,
            color = TreasureColors.gold,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = config.onMessageShown)
                .padding(vertical = 6.dp),
        )
        // While a message is showing in Asking, the prompt is suppressed, and the primary action
        // likewise falls back to Done; clicking the message calls onMessageShown.
        if (state.step == FixStep.Asking) return
    }
    when (state.step) {
        FixStep.Asking -> when (config.mode) {
            ProductFixMode.Identity -> {
                FixPrompt("Is the box around the right product?")
                Text(
                    "If it isn't, a shopper in the store will go and photograph the real one.",
                    color = TreasureColors.darkMuted,
                    fontSize = 12.sp,
                )
            }
            ProductFixMode.Presence -> {
                FixPrompt("Is this still here?")
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The step moves to OfferPin right after onNotHere is called, without waiting
                    // for its outcome.
                    FramePillButton(
                        label = "Not here",
                        enabled = !config.busy,
                    ) { config.onNotHere(); state.step = FixStep.OfferPin }
                    // The button only appears when a wrong-item callback is supplied.
                    config.onWrongItem?.let {
                        FramePillButton(
                            label = "Wrong product",
                            enabled = !config.busy,
                        ) { it() }
                    }
                }
            }
        }
        FixStep.OfferPin -> {
            FixPrompt("Do you know where it is?")
            Text(
                "Drop a pin to point whoever takes the hunt at the right aisle.",
                color = TreasureColors.darkMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Besides returning to Asking, this also calls onMessageShown.
            FramePillButton(
                label = "Not sure",
                enabled = !config.busy,
            ) { config.onMessageShown(); state.step = FixStep.Asking }
            // Without a map, the primary "Drop a pin" button stays disabled, and this text
            // explains why.
            if (config.storeMap == null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "The floor map for this store has not loaded yet.",
                    color = TreasureColors.darkMuted,
                    fontSize = 12.sp,
                )
            }
        }
        FixStep.Pinning -> {
            // Without a map, nothing is drawn in this step; the primary Send click also returns
            // early in that case.
            val map = config.storeMap ?: return
            FixPrompt("Where is it really?")
            Spacer(Modifier.height(8.dp))
            // Each tap on the map replaces state.pin, which enables Send.
            IndoorLocationMap(map, state.pin, confirmed = false) { state.pin = it }
            Spacer(Modifier.height(8.dp))
            FramePillButton(
                label = "Cancel",
                enabled = !config.busy,
            ) { state.step = FixStep.Asking }
        }
    }
}

@Composable
fun ProductFixPrimaryAction(
    state: ProductFixState,
    config: ProductFixConfig,
    onDismiss: () -> Unit,
) {
    // Shared Done button, used for the early exit and the Identity fallback.
    val done = @Composable {
        FramePillButton(
            label = "Done",
            emphasized = true,
            accessibilityText = "Close the picture",
            onClick = onDismiss,
        )
    }
    // Mirrors ProductFixPanel's early return and its message-in-Asking suppression.
    if (config.placementId <= 0 || (config.message != null && state.step == FixStep.Asking)) {
        done()
        return
    }
    when (state.step) {
        FixStep.Asking -> when (config.mode) {
            // let returns Unit, which is non-null, so done() runs only when onWrongItem is null.
            ProductFixMode.Identity -> config.onWrongItem?.let {
                FramePillButton(
                    label = "Wrong product",
                    enabled = !config.busy,
                    emphasized = true,
                    accessibilityText = "Report the wrong product",
                ) { it() }
            } ?: done()
            ProductFixMode.Presence -> FramePillButton(
                label = "Yes, it's here",
                enabled = !config.busy,
                emphasized = true,
            ) { config.onYes() }
        }
        FixStep.OfferPin -> FramePillButton(
            label = "Drop a pin",
            enabled = !config.busy && config.storeMap != null,
            emphasized = true,
            onClick = { state.step = FixStep.Pinning },
        )
        FixStep.Pinning -> FramePillButton(
            label = if (config.busy) "Sending…" else "Send",
            enabled = !config.busy && state.pin != null,
            emphasized = true,
        ) {
            val map = config.storeMap ?: return@FramePillButton
            val pin = state.pin ?: return@FramePillButton
            // This is null when the map has no non-shelf nodes; then onPin is not called, but the
            // step still goes back to Asking.
            val nearest = nearestWalkableNode(map, pin)
            if (nearest != null) config.onPin(pin, nearest)
            state.step = FixStep.Asking
        }
    }
}

@Composable
private fun FixPrompt(text: String) {
    Text(
        text = text,
        color = TreasureColors.paper,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Time left on a hunt, counted down once a second, with a closed message once it runs out.
 * Shows nothing when [expiresAt] is not a parseable instant.
 */
@Composable
fun HuntCountdown(expiresAt: String, modifier: Modifier = Modifier) {
    // Returning here means an unparseable expiry draws nothing; the parse is redone only when
    // expiresAt changes.
    val deadline = remember(expiresAt) { parseInstant(expiresAt) } ?: return
    var secondsLeft by remember(expiresAt) { mutableStateOf(secondsUntil(deadline)) }
    // Each tick reads the clock again instead of decrementing, so delay jitter does not build up.
    // The loop ends at zero and restarts when expiresAt changes.
    LaunchedEffect(expiresAt) {
        while (secondsLeft > 0) {
            delay(1_000)
            secondsLeft = secondsUntil(deadline)
        }
    }
    // For example, 125 seconds left formats as 125/60 = 2 and 125%60 = 5, giving "2:05".
    Text(
        text = if (secondsLeft <= 0) "Hunt closed — nobody found it."
        else "Hunt open · %d:%02d left".format(secondsLeft / 60, secondsLeft % 60),
        color = if (secondsLeft <= 0) TreasureColors.darkMuted else TreasureColors.gold,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.padding(vertical = 4.dp),
    )
}

/**
 * Instant.parse accepts only the ISO-8601 UTC instant form ending in Z; anything else becomes null
 * instead of an exception.
 */
private fun parseInstant(value: String): Instant? = try {
    Instant.parse(value)
} catch (_: DateTimeParseException) {
    null
}

/**
 * The whole seconds part drops the fraction, so 2.9 seconds left reads as 2; a passed deadline
 * gives a negative value that is clamped to 0.
 */
private fun secondsUntil(deadline: Instant): Long =
    Duration.between(Instant.now(), deadline).seconds.coerceAtLeast(0)

/**
 * Id of the map node closest to [point], leaving out shelves; null when no such node exists.
 */
fun nearestWalkableNode(map: StoreMapRecord, point: StoreMapPoint): String? =
    map.geometry.nodes
        .filter { it.kind != "shelf" }
        .minByOrNull { node -> hypot(node.x - point.x, node.y - point.y) }
        ?.id
