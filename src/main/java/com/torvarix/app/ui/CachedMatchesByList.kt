package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord

/** Access-ordered LRU cache that keeps the match results of at most 12 lists. */
internal class CachedMatchesByList :
    LinkedHashMap<Long, Map<Long, EntryMatchesRecord>>(8, 0.75f, true) {
    /**
     * Evicts the least recently accessed list once a thirteenth is inserted.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Long, Map<Long, EntryMatchesRecord>>
    ): Boolean = size > 12
}
