/*
 * Converts each upstream snapshot-with-stops with the store's toModel before passing it
 * downstream; null passes through unchanged as null.
 */
package com.torvarix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotMappingCollector(
    private val downstream: FlowCollector<LocalShopperSnapshot?>,
    private val store: ShopperLocalStore,
) : FlowCollector<ShopperSnapshotWithStops?> {
    override suspend fun emit(value: ShopperSnapshotWithStops?) =
        downstream.emit(value?.let { with(store) { it.toModel() } })
}
