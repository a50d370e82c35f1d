/*
 * Holds confirmation texts, a "Not now" label, an "Upload" label and progress spinners as
 * composable blocks that capture nothing. Each block is created once, when the object is first
 * used, and is reused on every composition. Blocks cast to Function2 take only the composer and
 * change flags, so they fit slots with no receiver. Blocks cast to Function3 also take a RowScope,
 * so they fit row-scoped content.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ConfirmScreenSingletons {
    /**
     * The integer is the block's composition group key and differs for each block here; false
     * turns off tracking, since the block reads nothing.
     */
    internal val `lambda$_1024188686` = composableLambdaInstance(-1024188686, false, @Composable {
        Text("GPS confirmation")
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$688998294` = composableLambdaInstance(688998294, false, @Composable {
        Text("Not now")
    }) as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter is ignored; it only lets this block fill a row-scoped slot.
     */
    internal val `lambda$907674897` = composableLambdaInstance(907674897, false, @Composable { _: RowScope ->
        Text("Upload")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1549410195` = composableLambdaInstance(1549410195, false, @Composable { _: RowScope ->
        Text("GPS confirmation")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1326394483` = composableLambdaInstance(-1326394483, false, @Composable {
        Text("Open-map confirmation")
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_647471557` = composableLambdaInstance(-647471557, false, @Composable {
        CircularProgressIndicator()
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$1031666194` = composableLambdaInstance(1031666194, false, @Composable {
        Text("Fulfillment confirmation")
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_1547423969` = composableLambdaInstance(-1547423969, false, @Composable {
        Text("Not now")
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_847860429` = composableLambdaInstance(-847860429, false, @Composable {
        CircularProgressIndicator()
    }) as Function2<Composer, Int, Unit>
}
