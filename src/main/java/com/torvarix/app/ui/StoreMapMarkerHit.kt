/*
 * Records which marker, by kind and id, sits at a screen position.
 */
package com.torvarix.app.ui

internal data class StoreMapMarkerHit(
    val kind: StoreMapMarkerKind,
    val id: Long,
    val screenX: Float,
    val screenY: Float,
)
