/*
 * Builds an EventSearch.Index directly from the daily items and category names.
 */
package com.sysalin.tv.aura

fun arenaDailyIndex(daily: List<AuraCatalog.Item>, categoryNames: Map<String, String>): EventSearch.Index =
    EventSearch.Index(daily, categoryNames)
