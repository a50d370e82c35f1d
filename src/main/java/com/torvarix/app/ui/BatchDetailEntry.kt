/*
 * Shows the runner batch detail screen for the batch id carried in a back-stack entry's arguments.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun BatchDetailEntry(
    entry: NavBackStackEntry,
    runnerVM: RunnerFulfillmentViewModel,
    nav: NavHostController,
) {
    // Nothing is shown when the entry carries no arguments.
    val batchId = entry.arguments?.getLong("batchId") ?: return
    // Back pops the back stack, returning to whichever destination opened this one.
    RunnerBatchDetailScreen(
        vm = runnerVM,
        id   = batchId,
        onBack    = { nav.popBackStack() },
    )
}
