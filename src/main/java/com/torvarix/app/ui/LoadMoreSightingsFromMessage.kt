/*
 * Zero-argument reference bound to a ShopperViewModel that calls loadMoreSightings; a sightings
 * message uses it to retry while more pages remain.
 */
package com.torvarix.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadMoreSightingsFromMessage(
    model: Any?,
) : FunctionReferenceImpl(
    0,
    model,
    ShopperViewModel::class.java,
    "loadMoreSightings",
    "loadMoreSightings()V",
    0,
), Function0<Any?> {
    /**
     * Casts the bound receiver back to ShopperViewModel before calling it.
     */
    override fun invoke() {
        (this.receiver as ShopperViewModel).loadMoreSightings()
    }
}
