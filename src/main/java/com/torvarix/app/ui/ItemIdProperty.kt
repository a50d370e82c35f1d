/*
 * Reads the id of an ItemRecord through a property reference object.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ItemRecord

import kotlin.jvm.internal.PropertyReference1Impl

internal object ItemIdProperty : PropertyReference1Impl(ItemRecord::class.java, "id", "getId()J", 0) {
    /**
     * A receiver that is not an ItemRecord fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as ItemRecord).id
}
