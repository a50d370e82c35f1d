/*
 * Zero-argument reference bound to a ShopperViewModel that calls refreshMySightings; the sightings
 * error item uses it as its retry action.
 */
package com.torvarix.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshSightingsFunction(
    model: Any?,
) : FunctionReferenceImpl(
    0,
    model,
    ShopperViewModel::class.java,
    "refreshMySightings",
    "refreshMySightings()V",
    0,
), Function0<Any?> {
    /**
     * Casts the bound receiver back to ShopperViewModel before calling it.
     */
    override fun invoke() {
        (this.receiver as ShopperViewModel).refreshMySightings()
    }
}
