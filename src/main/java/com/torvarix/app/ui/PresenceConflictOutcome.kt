/*
 * Lists three plain outcomes for a presence conflict, with no data attached.
 */
package com.torvarix.app.ui

internal enum class PresenceConflictOutcome {
  AlreadyApplied,
  Retry,
  Surface,
}
