/*
 * Wraps a MappingViewModel as a snapshot callback, passing each TrackingSnapshot to
 * onTrackingSnapshot.
 */
package com.torvarix.app.ui

import com.torvarix.app.mapping.TrackingSnapshot

private class MappingViewModelTrackerCallback(
    private val viewModel: MappingViewModel
) : (TrackingSnapshot) -> Unit {
    override fun invoke(snapshot: TrackingSnapshot) {
        viewModel.onTrackingSnapshot(snapshot)
    }
}
