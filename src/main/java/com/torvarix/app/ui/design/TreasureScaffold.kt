package com.torvarix.app.ui.design

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Emits nothing itself; the returned lambda draws the Text wherever the caller invokes it.
 */
@Composable
private fun TreasureTopBarMetric(
    metric: String,
): @Composable () -> Unit = {
    Text(
        text = metric,
        modifier = Modifier.padding(horizontal = Space.md, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = TreasureColors.Ink
    )
}
