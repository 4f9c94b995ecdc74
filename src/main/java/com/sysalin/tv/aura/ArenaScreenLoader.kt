package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Loads one Arena source: the provider feed in the background, folder names from the Live
 * catalogue, the indexed catalogue in 3-folder slices unless a copy for the same day is already
 * held, then the day set and deep signals when the feed, folders or day changed. State is read
 * and written through the [ArenaSource] holder.
 */
internal suspend fun CoroutineScope.loadArenaScreen(source: ArenaSource, signalDay: String?) {
    source.loading = true
    source.failed = false
    try {
        // The feed loads alongside the folder and index work and is awaited only when the day set
        // needs it.
        val full = async { source.repo.loadFull("live") }
        // Folder names from the Live catalogue; falls back to the cached names on failure.
        val folders: Map<String, String> =
            try {
                source.repo.categories("live").associate { it.id to it.name }
            } catch (ce: CancellationException) {
                // Rethrown so cancellation isn't treated as a failed load or a fallback.
                throw ce
            } catch (_: Exception) {
                source.repo.cachedCategoryNames("live")
            }

        // Skipped when this source already holds an index built for the same day.
        val keepIndexedCopy = source.dailyIndex != null && source.indexedDay == signalDay
        if (!keepIndexedCopy) {
            // Only event folders that aren't adult are indexed.
            val eligible =
                folders.filterValues { name ->
                    val f = ArenaFolders.index(name)
                    f.events && !LiveFolderPolicy.adult(name)
                }
            val items = mutableListOf<AuraCatalog.Item>()
            // Slices of 3 keep at most three folder requests in flight, and each slice finishes
            // before the next starts. For example, 7 folders run as 3, 3, then 1.
            eligible.keys.chunked(3).forEach { batch ->
                items += batch.map { id ->
                    async {
                        try {
                            source.repo.items("live", id)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (_: Exception) {
                            // A failing folder mustn't drop the others.
                            emptyList()
                        }
                    }
                }.awaitAll().flatten()
            }
            // An item listed in several folders is kept once, at its first occurrence.
            val unique = items.distinctBy { it.id }
            // An empty result leaves the previously held index untouched.
            if (unique.isNotEmpty()) {
                val entries = withContext(Dispatchers.Default) { arenaIndexedEntries(unique, folders) }
                source.byId = entries.associateBy { it.item.id }
                source.byKey = entries.groupBy { it.key }
                source.index = entries
                source.dailyIds = source.byId.keys
                source.dailyIndex = withContext(Dispatchers.Default) { eventSearchIndex(unique, folders) }
            }
        }

        // Day set and signals are rebuilt unless the feed, folders and day are unchanged and
        // deep signals already exist.
        val feed = full.await()
        // The feed is compared by identity, so a new list with the same content still triggers a
        // rebuild; folder names are compared by equality.
        if (source.channels !== feed || source.folderNames != folders ||
            source.deep == null || source.indexedDay != signalDay
        ) {
            val dailyItems = withContext(Dispatchers.Default) { arenaDailyOrdered(feed, folders, signalDay!!) }
            val dailyIndex = withContext(Dispatchers.Default) { arenaDailyIndex(dailyItems, folders) }
            val deep = source.repo.eventSignals(feed, folders)
            val indexed = withContext(Dispatchers.Default) { arenaIndexed(folders, feed) }
            val maps = withContext(Dispatchers.Default) { arenaLookups(indexed) }
            source.channels = feed
            source.folderNames = folders
            source.indexedDay = signalDay!!
            source.dailyIds = dailyItems.map { it.id }.toHashSet()
            source.dailyIndex = dailyIndex
            source.byId = maps.first
            source.byKey = maps.second
            source.index = indexed
            source.deep = deep
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        source.failed = true
    } finally {
        // Cleared on every exit, including cancellation.
        source.loading = false
    }
}
