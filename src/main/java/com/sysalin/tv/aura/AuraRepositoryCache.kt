package com.sysalin.tv.aura

/** A capped LRU cache of catalog items, keyed by string. */
internal class RepositoryCache :
    LinkedHashMap<String, List<AuraCatalog.Item>>(
        12, 0.75f, /* accessOrder = */ true,
    ) {
    /**
     * Evicts the least recently accessed entry once more than 10 are held.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<AuraCatalog.Item>>?): Boolean =
        size > 10
}
