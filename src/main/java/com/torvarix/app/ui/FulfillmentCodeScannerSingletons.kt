package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Row-scoped "Allow camera" and "Close" labels, each built once with its own fixed key and
 * untracked because neither captures a value.
 */
object `ComposableSingletons$FulfillmentCodeScannerKt` {
    internal val `lambda$705543438` = composableLambdaInstance(705543438, false, @Composable { _: RowScope ->
        Text("Allow camera")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$848378479` = composableLambdaInstance(848378479, false, @Composable { _: RowScope ->
        Text("Close")
    }) as Function3<RowScope, Composer, Int, Unit>
}
