/*
 * Shows the detail screen for one sighting from the shopper view model, with back popping the
 * navigation stack.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun SightingDetailDestination(
    shopperVM: ShopperViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // If the entry has no arguments bundle, nothing is drawn.
    val sightingId = entry.arguments?.getLong("sightingId") ?: return
    SightingDetailScreen(shopperVM, sightingId, { nav.popBackStack() })
}
