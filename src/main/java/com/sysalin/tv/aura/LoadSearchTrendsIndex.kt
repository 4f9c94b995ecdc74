/*
 * Builds a TmdbCatalogIndex from the given catalog items on each run.
 */
package com.sysalin.tv.aura

class LoadSearchTrendsIndex(
    private val catalog: List<AuraCatalog.Item>,
) {
    fun run(): TmdbCatalogIndex {
        return TmdbCatalogIndex(catalog)
    }
}
