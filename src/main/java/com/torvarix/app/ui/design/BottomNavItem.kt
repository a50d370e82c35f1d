/*
 * Holds one bottom navigation entry: its route string, label text and icon.
 */
package com.torvarix.app.ui.design

data class BottomNavItem(val route: String, val label: String, val icon: TreasureIconType)
