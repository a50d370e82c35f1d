package com.torvarix.app.ui.design

import androidx.compose.runtime.compositionLocalOf

/** Icon tint provided to descendants; defaults to Ink. */
val LocalTreasureIconColor = compositionLocalOf { TreasureColors.Ink }
