package com.torvarix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.torvarix.app.data.PickBatchItemRecord

private fun qualityRuleSummary(item: PickBatchItemRecord): String = item.qualityRules.entries.joinToString(", ") { (key, value) -> "$key=${value.toString().trim(*charArrayOf())}" }
    .ifBlank { "standard inspection" }

internal fun formatRunnerCents(cents: Long): String = "\$${String.format("", cents / 100.0)}"

internal fun formatRunnerOrderReference(orderId: Long): String = "" + orderId.toString().padStart(4, '0')

private fun formatRunnerBagCount(bags: Int): String = "$bags ${if (bags == 1) "" else "bags"}"

// Accepts either a bare six-digit code or a handoff link whose order id matches the expected order.
fun handoffCodeFromScan(value: String, expectedOrderId: Long): String? {
    val trimmed = value.trim()
    if (trimmed.length == 6 && trimmed.all(Char::isDigit)) return trimmed
    if (!trimmed.startsWith("treasurehunt://handoff?")) return null
    val params = trimmed.substringAfter('?').split(*charArrayOf()).mapNotNull { part ->
        part.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
    }.toMap()
    if (params["order_id"]?.toLongOrNull() != expectedOrderId) return null
    return params["code"]?.takeIf { it.length == 6 && it.all(Char::isDigit) }
}

@Composable
private fun UnavailableDialog(
    item: PickBatchItemRecord,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    var reason by remember(item.id) { mutableStateOf("not_found") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${item.productName} unavailable") },
        text = {
            Column {
                Text("The server applies only the shopper's pre-authorized replacement or skip rule.")
                for (option in listOf("not_found", "quality_failed", "price_exceeded")) {
                    OutlinedButton(onClick = { reason = option }, enabled = reason != option) {
                        Text(option)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(reason) }) { Text("Submit") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
