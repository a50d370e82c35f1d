package com.torvarix.app.ui

import com.torvarix.app.data.StoreRecord

/** The steps of the preflight flow that resolves the current store. */
internal sealed interface Preflight {
  /** Nothing started yet. */
  data object Idle : Preflight

  /** A location permission is still needed. */
  data class PermissionNeeded(val approximateOnly: Boolean) : Preflight

  /** Acquiring a location fix. */
  data object AcquiringFix : Preflight

  /** Matching the fix against stores. */
  data object ResolvingStore : Preflight

  /** A store was resolved. */
  data class Ready(val store: StoreRecord) : Preflight

  /** No store matches the fix. */
  data object NoStoreHere : Preflight

  /** No location fix could be acquired. */
  data object FixFailed : Preflight

  /** Store resolution failed with [message]. */
  data class ResolveFailed(val message: String) : Preflight
}
