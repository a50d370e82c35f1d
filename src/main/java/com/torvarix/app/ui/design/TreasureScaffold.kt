/*
 * Builds the page frame for screens. TreasurePage stacks a top bar over a content column that
 * fills the rest of the height, while TreasureBottomNavigation draws the tab bar on its own. The
 * page kind, read from LocalPageKind unless passed in, decides the leading back or close button,
 * whether back presses are intercepted, whether a divider and the store pill appear, and who pads
 * for the navigation bar. The store pill reads LocalHeaderStore, so a provider higher in the tree
 * decides whether it shows at all.
 */
package com.torvarix.app.ui.design

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.isNullOrBlank

/**
 * Returns, rather than emits, a composable lambda that shows the metric text. The caller must
 * invoke the result for anything to appear.
 */
@Composable
private fun TreasureTopBarMetric(
    metric: String,
): @Composable () -> Unit = {
    Text(
        text = metric,
        modifier = Modifier.padding(horizontal = Space.md, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = TreasureColors.ink
    )
}

/**
 * Page kind used when TreasurePage gets none. The default is Tab, so Detail or Task pages must
 * pass their kind or provide it through this local.
 */
val LocalPageKind = compositionLocalOf { PageKind.Tab }

/**
 * Lays out the top bar and a content column that takes all remaining height. The content scrolls
 * inside the page gutters unless scrollable is false.
 */
@Composable
fun TreasurePage(
    title: String,
    modifier: Modifier = Modifier,
    kind: PageKind = LocalPageKind.current,
    metric: String? = null,
    metricIsReward: Boolean = false,
    showStoreContext: Boolean = true,
    onBack: (() -> Unit)? = null,
    showBrand: Boolean = false,
    scrollable: Boolean = true,
    padded: Boolean = true,
    scrollState: ScrollState? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Only intercept back when there is back navigation for this page to perform.
    if (onBack != null && kind != PageKind.Tab) BackHandler(onBack = onBack)
    // Pages that show the bottom navigation leave the bottom inset to it; other pages
    // pad their content for the navigation bar themselves.
    val bottomBarInset = if (kind.showsBottomNav) {
        0.dp
    } else {
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    }
    Column(
        modifier
            .fillMaxSize()
            .background(TreasureColors.cream)
    ) {
        TreasureTopBar(
            kind = kind,
            title = title,
            metric = metric,
            metricIsReward = metricIsReward,
            showStoreContext = showStoreContext,
            onBack = onBack,
            showBrand = showBrand,
            actions = actions
        )
        val contentModifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        if (scrollable) {
            // A scroll state from the caller lets the screen read or drive the position; otherwise
            // one is remembered here.
            val scroll = scrollState ?: rememberScrollState()
            // The padding comes after verticalScroll, so it belongs to the scrolled content and
            // the top and bottom space scroll with it. Example: a 24dp navigation inset on a page
            // whose kind hides bottom navigation gives 24 + 32 = 56dp of bottom padding.
            Column(
                contentModifier
                    .verticalScroll(scroll)
                    .padding(horizontal = if (padded) Space.pageH else 0.dp)
                    .padding(top = Space.lg, bottom = bottomBarInset + Space.xxl)
            ) { content() }
        } else {
            // Fixed (non-scrolling) pages still get the same horizontal gutter as scrolling ones.
            Column(
                contentModifier
                    .padding(horizontal = if (padded) Space.pageH else 0.dp)
                    .padding(bottom = bottomBarInset)
            ) { content() }
        }
    }
}

/**
 * Top bar body: a leading button or brand mark, a title column, an optional metric pill, then the
 * caller's actions, with a divider below on pages that are not Tab.
 */
@Composable
private fun TreasureTopBar(
    kind: PageKind,
    title: String,
    metric: String?,
    metricIsReward: Boolean,
    showStoreContext: Boolean,
    onBack: (() -> Unit)?,
    showBrand: Boolean,
    actions: @Composable RowScope.() -> Unit
) {
    val store = LocalHeaderStore.current
    Surface(color = TreasureColors.cream) {
        // statusBarsPadding sits inside the Surface, so the cream background extends behind the
        // status bar while the row starts below it.
        Column(Modifier.statusBarsPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = Space.md, vertical = Space.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first match wins: Detail with onBack shows Back, and Task with onBack shows
                // Close. A Tab page, or any page without onBack, falls through to the brand mark
                // or a small spacer.
                when {
                    kind == PageKind.Detail && onBack != null -> BarIconButton(TreasureIconType.Back, "Back", onBack)
                    kind == PageKind.Task && onBack != null -> BarIconButton(TreasureIconType.Close, "Close", onBack)
                    showBrand -> {
                        Spacer(Modifier.width(Space.sm))
                        BrandMark(Modifier.size(32.dp))
                        Spacer(Modifier.width(Space.md))
                    }
                    else -> Spacer(Modifier.width(Space.sm))
                }
                Column(Modifier.weight(1f)) {
                    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
                    // The store pill appears only on tab destinations that want store context.
                    if (showStoreContext && kind == PageKind.Tab && store != null) StorePill(store)
                }
                // A null or blank metric hides the pill; metricIsReward switches its colour from
                // creamDeep to gold.
                if (!metric.isNullOrBlank()) {
                    Spacer(Modifier.width(Space.sm))
                    // The trailing () invokes the lambda that TreasureTopBarMetric returns.
                    Surface(
                        shape = Shape.pill,
                        color = if (metricIsReward) TreasureColors.gold else TreasureColors.creamDeep
                    ) { TreasureTopBarMetric(metric)() }
                }
                // The caller's actions come last, after the metric, inside the row's scope.
                actions()
            }
            // Tab pages get no divider; every other kind gets a 1dp rule in the line colour under
            // the bar.
            if (kind != PageKind.Tab) Box(Modifier.fillMaxWidth().height(1.dp).background(TreasureColors.line))
        }
    }
}

/**
 * Compact shared store context rendered as an inline pill inside the top bar. It is a
 * button when a change action is available; otherwise it reads as status.
 */
@Composable
private fun StorePill(store: HeaderStore) {
    // The click handler is added only when store.onClick is set, and the spoken description
    // follows the same rule. A store named Elm reads "Shopping at Elm.", or "Shopping at Elm.
    // Change store" when there is a handler.
    Surface(
        modifier = Modifier
            .padding(top = 3.dp, end = Space.sm)
            .then(store.onClick?.let { onClick -> Modifier.clickable(role = Role.Button, onClick = onClick) } ?: Modifier)
            .semantics { contentDescription = "Shopping at ${store.name}." + if (store.onClick != null) " Change store" else "" },
        shape = Shape.pill,
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Row(Modifier.padding(horizontal = Space.sm, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            TreasureIcon(TreasureIconType.Pin, Modifier.size(14.dp), TreasureColors.ink)
            Spacer(Modifier.width(Space.xs))
            // weight(1f, fill = false) lets a long store name ellipsize so the Change label stays
            // visible.
            Text(
                "Store: ${store.name}",
                modifier = Modifier.weight(1f, fill = false),
                color = TreasureColors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
            if (store.onClick != null) {
                Spacer(Modifier.width(Space.sm))
                Text("Change", color = TreasureColors.blue, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * A 40dp tap target with a 20dp ink glyph and a spoken label, followed by an xs spacer that
 * separates it from the title.
 */
@Composable
private fun BarIconButton(type: TreasureIconType, label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { TreasureIcon(type, Modifier.size(20.dp), TreasureColors.ink) }
    Spacer(Modifier.width(Space.xs))
}

/**
 * Public 40dp icon button for TreasurePage actions. Unlike BarIconButton it shows no press ripple
 * and adds no trailing spacer.
 */
@Composable
fun TopBarAction(label: String, icon: TreasureIconType, onClick: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { TreasureIcon(icon, Modifier.size(20.dp), TreasureColors.ink) }
}

/**
 * Bottom tab bar in which each destination gets an equal share of the width. The item whose route
 * equals currentRoute is drawn as selected.
 */
@Composable
fun TreasureBottomNavigation(destinations: List<BottomNavItem>, currentRoute: String?, onNavigate: (String) -> Unit) {
    Surface(color = TreasureColors.paper, shadowElevation = 12.dp) {
        // navigationBarsPaddingCompat comes before height(64.dp), so the 64dp bar sits above the
        // inset and the paper Surface fills down behind the navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPaddingCompat()
                .height(64.dp)
                .padding(horizontal = Space.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null currentRoute selects no item, and two items with the same route would both
            // show as selected.
            destinations.forEach { item ->
                val selected = currentRoute == item.route
                // Each item is a click target with the Tab role, and its spoken label gets ",
                // selected" appended while it is active.
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(role = Role.Tab) { onNavigate(item.route) }
                        .padding(vertical = 6.dp)
                        .semantics { contentDescription = item.label + if (selected) ", selected" else "" },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A selected item is inverted to an ink disc with a paper glyph. The others
                    // show a paper disc with an inkSoft glyph and label.
                    Box(
                        Modifier
                            .size(32.dp)
                            .background(
                                if (selected) TreasureColors.ink else TreasureColors.paper,
                                CircleShape
                            ), contentAlignment = Alignment.Center
                    ) {
                        TreasureIcon(
                            item.icon,
                            Modifier.size(19.dp),
                            if (selected) TreasureColors.paper else TreasureColors.inkSoft
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        item.label,
                        color = if (selected) TreasureColors.ink else TreasureColors.inkSoft,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

// Pads the bottom by the navigation bar inset.
@Composable
private fun Modifier.navigationBarsPaddingCompat(): Modifier =
    this.padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
