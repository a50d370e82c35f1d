/*
 * Wraps content in MaterialTheme with a light colour scheme built from TreasureColors, so Material
 * components below pick up the app palette.
 */
package com.torvarix.app.ui.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material theme: the light scheme drawn from TreasureColors. */
@Composable
fun TreasureTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set. Every other role, such as error, keeps lightColorScheme's
    // default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = TreasureColors.blue,
            onPrimary = TreasureColors.paper,
            background = TreasureColors.cream,
            onBackground = TreasureColors.ink,
            surface = TreasureColors.paper,
            onSurface = TreasureColors.ink,
            surfaceVariant = TreasureColors.creamDeep,
            onSurfaceVariant = TreasureColors.inkSoft,
            outline = TreasureColors.line,
        ),
        content = content,
    )
}
