/*
 * Holds Compose-observable prompt state, so writes recompose its readers: the current FixStep,
 * starting at Asking, and a StoreMapPoint pin, starting null.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvarix.app.data.StoreMapPoint

class ProductFixState {
    internal var step by mutableStateOf(FixStep.Asking)
    internal var pin by mutableStateOf<StoreMapPoint?>(null)
}
