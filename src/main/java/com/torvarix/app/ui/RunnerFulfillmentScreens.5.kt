package com.torvarix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.recognition.FulfillmentCodeKind
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.util.parsePriceToCents
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun ScanItemDialog(
    item: PickBatchItemRecord,
    onDismiss: () -> Unit,
    onConfirm: (String, Double, Long, JsonObject) -> Unit
) {
    // State is keyed on item.id, so opening the dialog for a different item starts with empty
    // fields instead of the previous item's input.
    val (gtin, setGtin) = remember(item.id) { mutableStateOf("") }
    // Quantity starts at the item's target quantity, so the runner only edits it on a partial or
    // over pick.
    val (quantity, setQuantity) = remember(item.id) { mutableStateOf(item.targetQuantity.toString()) }
    val (price, setPrice) = remember(item.id) { mutableStateOf("") }
    val (qualityAttested, setQualityAttested) = remember(item.id) { mutableStateOf(false) }
    val (scanningProduct, setScanningProduct) = remember(item.id) { mutableStateOf(false) }
    val priceCents = parsePriceToCents(price)
    // The scanner opens on top of this dialog. A scan replaces any typed GTIN, while dismissing
    // the scanner keeps it.
    if (scanningProduct) FulfillmentCodeScannerDialog(
        kind = FulfillmentCodeKind.PRODUCT_GTIN,
        title = "Scan product barcode",
        onResult = { setGtin(it); setScanningProduct(false) },
        onDismiss = { setScanningProduct(false) }
    )
    // "Place in bag" stays disabled until the GTIN is non-blank, the quantity parses as a number,
    // the price parses to zero or more cents, and, if the item has quality rules, the checkbox is
    // ticked. An unparsable price gives null, and the -1 fallback keeps the button disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = gtin.isNotBlank() && quantity.toDoubleOrNull() != null && (priceCents ?: -1L) >= 0L && (item.qualityRules.isEmpty() || qualityAttested), onClick = {
                onConfirm(gtin.trim(), quantity.toDoubleOrNull() ?: 1.0, priceCents ?: 0L, buildJsonObject { put("type", "product_scan"); put("method", "runner_mobile_scan") })
            }) { Text("Place in bag") }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        },
        title = { Text("${item.productName} → ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}") },
        text = {
            Column {
                Text("Scan the product, then place it in ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}.", color = TreasureColors.inkSoft)
                if (item.qualityRules.isNotEmpty()) {
                    Text("Frozen shopper rule: ${qualityRuleSummary(item)}")
                }
                OutlinedTextField(value = gtin, onValueChange = setGtin, label = { Text("GTIN") }, singleLine = true)
                OutlinedButton(onClick = { setScanningProduct(true) }) { Text("Scan GTIN with camera") }
                OutlinedTextField(value = quantity, onValueChange = setQuantity, label = { Text("Quantity") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(
                    value = price,
                    onValueChange = setPrice,
                    label = { Text("Scanned item total paid, USD") },
                    prefix = { Text("$") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // Ticking this is only required when item.qualityRules is non-empty.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = qualityAttested, onCheckedChange = setQualityAttested)
                    Text("I inspected it: undamaged and compliant with the frozen quality/date rule")
                }
            }
        }
    )
}
