/*
 * Holds the window's earlier bar colors and light-bar flags, and puts them back when the Compose
 * disposable effect that returns it is disposed.
 */
package com.torvarix.app.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class RestoreWindowAppearance(
    private val previousStatusBarColor: Int?,
    private val previousNavigationBarColor: Int?,
    private val previousLightStatusBars: Boolean?,
    private val previousLightNavigationBars: Boolean?,
    private val window: Window?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * Each value is written back only when both it and its window or controller are non-null, so a
     * null field leaves that setting unchanged.
     */
    override fun dispose() {
        previousStatusBarColor?.let { window?.statusBarColor = it }
        previousNavigationBarColor?.let { window?.navigationBarColor = it }
        previousLightStatusBars?.let { controller?.isAppearanceLightStatusBars = it }
        previousLightNavigationBars?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
