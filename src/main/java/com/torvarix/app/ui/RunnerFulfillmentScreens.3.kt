package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.ui.design.TreasureColors

// Draws one pick batch as a tappable card with its orders, item counts and status.
@Composable
private fun RunnerBatchCard(batch: PickBatchRecord, onClick:   () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all leftover width, pushing the status label to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text("Batch #${batch.id}", style = MaterialTheme.typography.titleMedium)
                // Only items whose status is exactly "pending" count as left. Plural "s" is
                // dropped only for exactly one order. Two orders with 3 and 1 bags read "2 orders
                // · 4 bags".
                Text("${batch.orders.size} order${if (batch.orders.size == 1) "" else "s"} · ${batch.orders.sumOf { it.bagCount }} bags · ${batch.items.count { it.status == "pending" }} items left", color = TreasureColors.inkSoft)
            }
            // Status is uppercased for display whatever its stored case.
            Text(batch.status.uppercase(), style = MaterialTheme.typography.labelSmall)
        }
    }
}
