/*
 * Hosts the view model's AR surface view in a full-width box 260 dp tall, placed inside a column.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun ColumnScope.MappingArPreview(vm: MappingViewModel) {
    Box(modifier = Modifier.fillMaxWidth().height(260.dp)) {
        // Compose calls the factory once, when the view is first created; with no update block,
        // later recompositions leave that view as it is.
        AndroidView(
            factory = { context -> vm.createArSurfaceView(context) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
