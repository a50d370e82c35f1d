/*
 * Renders the empty-sightings content as a list item and passes the report callback through
 * unchanged.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EmptySightingsItem(
    onReportItem: () -> Unit,
) {
    EmptySightings(onReportItem)
}
