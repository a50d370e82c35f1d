/*
 * Click action that opens one sighting by passing its id to the supplied callback.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ItemRecord

internal class OpenSightingAction(
    private val onOpenSighting: (Long) -> Unit,
    private val sighting: ItemRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenSighting(sighting.id)
    }
}
