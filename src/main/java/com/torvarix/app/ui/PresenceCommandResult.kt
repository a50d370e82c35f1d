/*
 * Bundles a runner presence record with a flag for whether it was already applied.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.RunnerPresenceRecord

internal data class PresenceCommandResult(
  val presence: RunnerPresenceRecord,
  val alreadyApplied: Boolean,
)
