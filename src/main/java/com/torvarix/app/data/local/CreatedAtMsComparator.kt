/*
 * Orders mutations by creation time, oldest first; equal timestamps compare as ties.
 */
package com.torvarix.app.data.local

internal class CreatedAtMsComparator : Comparator<ShopperMutationEntity> {
    override fun compare(a: ShopperMutationEntity, b: ShopperMutationEntity): Int =
        compareValues(a.createdAtMs, b.createdAtMs)
}
