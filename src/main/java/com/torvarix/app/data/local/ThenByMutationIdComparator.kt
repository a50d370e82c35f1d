/*
 * Defers to the wrapped comparator, and only on a tie orders by mutationId, e.g. equal timestamps
 * then "a" before "b".
 */
package com.torvarix.app.data.local

internal class ThenByMutationIdComparator(
    private val comparator: Comparator<ShopperMutationEntity>,
) : Comparator<ShopperMutationEntity> {
    override fun compare(a: ShopperMutationEntity, b: ShopperMutationEntity): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.mutationId, b.mutationId)
}
