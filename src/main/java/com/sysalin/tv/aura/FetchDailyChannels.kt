package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun AuraRepository.fetchDailyChannels(
        scope: CoroutineScope,
        sportsFolders: List<AuraCatalog.Category>,
        key: String,
        now: Long,
    ): List<AuraCatalog.Item> {
        // Started before the folder waves so the general fetch overlaps them.
        val livePage =
            scope.async {
                // A failed general fetch yields an empty list; sports folders may still yield.
                fetchLiveItems()
            }
        val byId = LinkedHashMap<String, AuraCatalog.Item>()
        // Fetch sports folders in parallel, three at a time. Each wave joins before the
        // next launches; a failed scan marks the result partial so it is not cached.
        var scanIncomplete = false
        // For example, 7 folders run as waves of 3, 3 and 1.
        sportsFolders.chunked(3).forEach { wave ->
            wave
                .map { category ->
                    scope.async(Dispatchers.IO) { fetchFolderItems(category) }
                }
                .awaitAll()
                .forEach { part ->
                    if (part == null) {
                        scanIncomplete = true
                    } else {
                        // The first copy of an id wins: earlier folders beat later ones and the
                        // general live catalog.
                        part.forEach { byId.putIfAbsent(it.id, it) }
                    }
                }
        }
        // Merge the general live catalog after the sports folders.
        livePage.await().forEach { byId.putIfAbsent(it.id, it) }
        val merged = visible("live", byId.values.toList())
        // An empty or partial result is still returned but not saved, so a later call retries.
        if (merged.isNotEmpty() && !scanIncomplete) {
            dailyKey = key
            dailyTime = now
            dailySaved = merged
        }
        return merged
    }
