/*
 * Caches up to 200 product summaries by string key, evicting the entry that was read or written
 * longest ago whenever an insertion pushes the count past 200.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ProductSummary

/**
 * Passing true as the third argument orders entries by access, so get and put move a key to the
 * tail and the head becomes the next eviction candidate.
 */
class SeenSurveyCandidateCache : LinkedHashMap<String, ProductSummary>(16, 0.75f, true) {
    /**
     * Each override below only forwards to LinkedHashMap, restating its members with non-null
     * String keys and ProductSummary values.
     */
    override val size: Int
        get() = super.size

    override fun containsKey(key: String): Boolean = super.containsKey(key)

    override fun containsValue(value: ProductSummary): Boolean = super.containsValue(value)

    override fun get(key: String): ProductSummary? = super.get(key)

    override fun getOrDefault(key: String, defaultValue: ProductSummary): ProductSummary = super.getOrDefault(key, defaultValue)

    override fun remove(key: String): ProductSummary? = super.remove(key)

    override fun remove(key: String, value: ProductSummary): Boolean = super.remove(key, value)

    override val entries: MutableSet<MutableMap.MutableEntry<String, ProductSummary>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<ProductSummary>
        get() = super.values

    // Drops the least recently accessed candidate once more than 200 are held.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ProductSummary>): Boolean = size > 200
}
