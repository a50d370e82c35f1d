package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.ui.design.TreasureColors

// The card that shows one pick batch item with its step number, prices, fallbacks, quality
// rules, bag placement and the scan and unavailable actions.
@Composable
private fun RunnerItemCard(
    item: PickBatchItemRecord,
    stepNumber: Int,
    enabled: Boolean,
    onScan: () -> Unit,
    onUnavailable: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row {
                // The text column takes the spare width, which keeps the bag label pinned at the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text("STEP $stepNumber", color = TreasureColors.inkSoft, style = MaterialTheme.typography.labelSmall)
                    Text(item.productName.ifBlank { "Item #${item.id}" }, fontWeight = FontWeight.SemiBold)
                    // Only the prices that are set are listed, joined by " / ". With both set this
                    // reads "expected … / max …", and with neither the line is left out.
                    val priceSummary =
                        buildList {
                            item.estimatedUnitPriceCents?.let { add("expected ${formatRunnerCents(it)}") }
                            item.maximumUnitPriceCents?.let { add("max ${formatRunnerCents(it)}") }
                        }.joinToString(" / ")
                    if (priceSummary.isNotEmpty()) {
                        Text(priceSummary, color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    // Fallbacks are numbered from 1 in list order, so the first candidate shows as
                    // "Fallback 1".
                    item.replacementCandidates.forEachIndexed { index, candidate ->
                        Text(
                            "Fallback ${index + 1}: ${candidate.productName} / ${candidate.mapNodeId}",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("${item.targetQuantity} ${item.unitType} · ${item.status}", color = TreasureColors.inkSoft)
                    if (item.qualityRules.isNotEmpty()) {
                        Text(
                            "Quality: ${qualityRuleSummary(item)}",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }, style = MaterialTheme.typography.labelMedium)
            }
            // This repeats the fallback used for the badge above, so both must change together or
            // the badge and the placement line will disagree.
            val bagLabel = item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }
            Text("Place in $bagLabel", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // When not enabled, the scan and can't-find buttons are not drawn at all, so only the
            // placement line shows.
            if (enabled) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons weigh 1f, so they split the row evenly.
                    OutlinedButton(
                        onClick = onScan,
                        modifier = Modifier.weight(1f),
                    ) { Text("Scan") }
                    OutlinedButton(
                        onClick = onUnavailable,
                        modifier = Modifier.weight(1f),
                    ) { Text("Can't find") }
                }
            }
        }
    }
}
