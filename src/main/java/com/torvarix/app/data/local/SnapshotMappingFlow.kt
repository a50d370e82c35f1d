/*
 * Wraps a flow of raw snapshots so that collecting it yields mapped snapshots, with one mapping
 * per upstream emission inside the collector.
 */
package com.torvarix.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotMappingFlow(
    private val upstream: Flow<ShopperSnapshotWithStops?>,
    private val store: ShopperLocalStore,
) : Flow<LocalShopperSnapshot?> {
    override suspend fun collect(collector: FlowCollector<LocalShopperSnapshot?>) {
        upstream.collect(SnapshotMappingCollector(collector, store))
    }
}
