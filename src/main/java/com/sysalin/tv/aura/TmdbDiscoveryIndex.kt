/*
 * Wraps a list of catalog items in a TmdbCatalogIndex.
 */
package com.sysalin.tv.aura

fun List<AuraCatalog.Item>.index(): TmdbCatalogIndex = TmdbCatalogIndex(this)
