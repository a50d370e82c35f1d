/*
 * Fixed dp spacing steps for layouts, plus the horizontal page gutter that TreasurePage applies.
 */
package com.torvarix.app.ui.design

import androidx.compose.ui.unit.dp

/** Spacing scale. */
object Space {
    val xs    = 4.dp
    val sm    = 8.dp
    val md    = 12.dp
    val lg    = 16.dp
    val xl    = 24.dp
    val xxl   = 32.dp

    /** Horizontal page padding. */
    val pageH = 20.dp
}
