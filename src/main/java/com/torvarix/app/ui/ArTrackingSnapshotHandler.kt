package com.torvarix.app.ui

import com.torvarix.app.mapping.TrackingSnapshot

/** Routes AR tracking snapshots to the mapping ViewModel. */
internal class ArTrackingSnapshotHandler(
  private val viewModel: MappingViewModel,
) : (TrackingSnapshot) -> Unit {
  /**
   * Forwards every snapshot unchanged, with no filtering or thread switching.
   */
  override fun invoke(snapshot: TrackingSnapshot) {
    viewModel.onTrackingSnapshot(snapshot)
  }
}
