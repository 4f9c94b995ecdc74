/*
 * Wraps the daily catalog items and the category name map in an EventSearch index.
 */
package com.sysalin.tv.aura

fun eventSearchIndex(
    daily: List<AuraCatalog.Item>,
    categoryNames: Map<String, String>
): EventSearch.Index {
    return EventSearch.Index(daily, categoryNames)
}
