/*
 * Shows a page titled "Mapper access required" with a back action and empty content.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import com.torvarix.app.ui.design.TreasurePage

@Composable
fun MapperAccessRequiredScreen(onBack: () -> Unit) {
    TreasurePage(
        title = "Mapper access required",
        onBack = onBack,
    ) {}
}
