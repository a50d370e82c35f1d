/*
 * Shared placeholder blocks for screens that are loading, empty or failed, plus an inline notice
 * and a footer for paged lists. TreasureLoading and TreasureEmpty both draw inside the private
 * StateFrame, a bordered full-width card that centres its children in a column, so they share one
 * outline and padding. TreasureError has no layout of its own: it passes its message to
 * TreasureEmpty as the body and supplies a retry button as the action. LoadingMoreFooter reuses
 * TreasureNotice for the page error and PrimaryAction for the button. Nothing here holds state;
 * every value comes from parameters on each recomposition.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shows a 26 dp spinner above a centred label in the shared state card; the caller's modifier
 * applies to the card, not to the spinner.
 */
@Composable
fun TreasureLoading(label: String, modifier: Modifier = Modifier) {
    StateFrame(modifier) {
        CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
        Spacer(Modifier.height(Space.md))
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = TreasureColors.inkSoft,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Stacks an icon badge, a title and a body, all centred, and draws the action slot last only when
 * one is passed.
 */
@Composable
fun TreasureEmpty(
    icon: TreasureIconType,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    StateFrame(modifier) {
        // The 48 dp filled circle leaves 12.5 dp of cream on each side of the 23 dp icon.
        Box(
            Modifier
                .size(48.dp)
                .background(TreasureColors.creamDeep, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            TreasureIcon(icon, Modifier.size(23.dp))
        }
        Spacer(Modifier.height(Space.md))
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = TreasureColors.inkSoft,
            textAlign = TextAlign.Center,
        )
        // A null action draws neither the button nor its large spacer, so the card ends right
        // after the body text.
        if (action != null) {
            Spacer(Modifier.height(Space.lg))
            action()
        }
    }
}

/**
 * Uses the search icon and a full-width Try again button wired to onRetry; without a title
 * argument the card shows a fixed default heading.
 */
@Composable
fun TreasureError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Something went wrong",
) {
    TreasureEmpty(
        icon = TreasureIconType.Search,
        title = title,
        body = message,
        modifier = modifier,
        action = {
            PrimaryAction(
                label = "Try again",
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                icon = TreasureIconType.Arrow,
            )
        },
    )
}

/** An inline message in a cream box; error = true draws the text in the error colour. */
@Composable
fun TreasureNotice(text: String, modifier: Modifier = Modifier, error: Boolean = false) {
    // fillMaxWidth is chained after the caller's modifier, so the notice fills whatever width
    // remains after any padding the caller set.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = Shape.chip,
        color = TreasureColors.creamDeep,
    ) {
        Text(
            text,
            modifier = Modifier.padding(Space.md),
            style = MaterialTheme.typography.bodyMedium,
            color = if (error) MaterialTheme.colorScheme.error else TreasureColors.ink,
        )
    }
}

/**
 * The end of a paged list: the last page error, if any, over a Load more button that reads
 * Loading... and is disabled while a page loads. The button shows while more pages exist or one
 * is loading.
 */
@Composable
fun LoadingMoreFooter(
    loading: Boolean,
    hasMore: Boolean,
    error: String?,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        // A null error draws no notice and no spacer.
        if (error != null) {
            TreasureNotice(error, error = true)
            Spacer(Modifier.height(Space.sm))
        }
        // When hasMore and loading are both false, the footer shows only the error notice, or
        // nothing at all if error is also null.
        if (hasMore || loading) {
            PrimaryAction(
                label = if (loading) "Loading..." else "Load more",
                onClick = onLoadMore,
                modifier = Modifier.fillMaxWidth(),
                icon = TreasureIconType.Plus,
                enabled = !loading,
            )
        }
    }
}

/**
 * Full width, card shape, paper fill and a 1 dp line border, with content padded xl at the sides
 * and xxl above and below.
 */
@Composable
private fun StateFrame(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = Shape.card,
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Space.xl, vertical = Space.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}
