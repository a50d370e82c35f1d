/*
 * Orders mutations by ascending createdAtMs; equal timestamps return zero and are left for a
 * tie-breaker.
 */
package com.torvarix.app.data.local

internal class SortedByCreatedAtMsComparator : Comparator<ShopperMutationEntity> {
    override fun compare(a: ShopperMutationEntity, b: ShopperMutationEntity): Int =
        compareValues(a.createdAtMs, b.createdAtMs)
}
