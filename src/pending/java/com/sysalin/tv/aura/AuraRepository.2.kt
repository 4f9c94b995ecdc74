package com.sysalin.tv.aura

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Holds the fields used by the catalog refresh and the refreshLive routine, which
// stages catalogs in the background, writes them to the disk snapshot, and then
// publishes them to the in-memory caches.
//
// Members declared elsewhere in the class and used here:
//   var generation: Int
//   var catalogRevision: Int
//   var liveRevision: Int
//   var refreshing: Boolean
//   var refreshMessage: String
//   var lastRefresh: Long
//   val searchFeed: SearchCatalogFeed
//   fun publishCatalog(type: String, category: String?, state: CatalogLoadState)
//   suspend fun allFolders(type: String): List<AuraCatalog.Category>
//   class CatalogLoadState
class AuraRepository(private val context: Context, val session: AuraSession) {
    @Volatile
    private var catalogEpoch = 0
    private val cache = object : LinkedHashMap<String, Any>() {}
    private val cats = ConcurrentHashMap<String, List<AuraCatalog.Category>>()
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val catalogDiskGate = Mutex()
    private val itemLoads = SharedLoads<List<AuraCatalog.Item>>()
    private val categoryLoads = SharedLoads<List<AuraCatalog.Category>>()
    private val searchCatalogLoads = SharedLoads<Unit>()

    // Persists the time of the last catalog refresh across app restarts.
    private val refreshPrefs = context.getSharedPreferences("aura_refresh", Context.MODE_PRIVATE)
    private val refreshKey = "last_refresh:${refreshSessionKey()}"
    private var lastRefreshAttempt: Long = refreshPrefs.getLong(refreshKey, 0L)

    // Non-blocking guard so at most one refresh runs at a time.
    private val refreshGate = Mutex()
    suspend fun refreshLive() {
        // tryLock does not wait: a second caller returns at once while a refresh runs, and
        // lastRefreshAttempt is left unchanged for it.
        if (!refreshGate.tryLock()) return
        // Recorded before any network work, so failed and cancelled attempts also count. Only the
        // successful time is persisted.
        lastRefreshAttempt = System.currentTimeMillis()
        refreshing = true
        refreshMessage = "Actualizando canales y carpetas…"
        try {
            val staged = withContext(Dispatchers.IO) {
                // The three types are staged one after another in this order. Any throw aborts the
                // whole map, so nothing below runs and disk and caches keep the previous catalog.
                listOf("live", "movies", "series").associateWith { type ->
                    val firstRunWithoutSnapshot =
                        lastRefresh == 0L && CatalogSnapshot.savedAt(
                            context.cacheDir, session.service, session.user, session.password, type
                        ) == 0L
                    val folders: List<AuraCatalog.Category>
                    val items: List<AuraCatalog.Item>
                    // lastRefresh stays 0 after a failed run, so a run that failed with no
                    // snapshot takes this branch again.
                    if (firstRunWithoutSnapshot) {
                        // First run without a disk snapshot: load the complete
                        // folders before the items.
                        folders = allFolders(type)
                        items = itemLoads.get("$type:") {
                            AuraApiClient.catalog(
                                session.service,
                                session.user,
                                session.password,
                                type,
                                null,
                            )
                        }
                    } else {
                        val raw = session.request(AuraCatalog.action(type, true))
                        folders = AuraCatalog.categories(raw)
                        items = AuraApiClient.catalog(
                            session.service,
                            session.user,
                            session.password,
                            type,
                            null,
                        )
                    }
                    // An empty folder list or item list for any single type rejects the whole
                    // refresh rather than publishing a partial catalog.
                    if (folders.isEmpty() || items.isEmpty()) {
                        throw IllegalStateException("Incomplete catalog")
                    }
                    folders to items
                }
            }

            // Persist the complete tuple under the catalog disk mutex.
            withContext(Dispatchers.IO) {
                // The gate is held across all three types, so anyone else using catalogDiskGate
                // sees either the old snapshots or all of the new ones.
                catalogDiskGate.withLock {
                    staged.forEach { (type, content) ->
                        CatalogSnapshot.write(
                            context.cacheDir, session.service, session.user, session.password,
                            type, content.second,
                        )
                        CatalogSnapshot.writeCategories(
                            context.cacheDir, session.service, session.user, session.password,
                            type, content.first,
                        )
                    }
                }
            }

            // Publish the written snapshots into the in-memory caches before the
            // success message. First invalidate the shared-load results and the cache.
            catalogEpoch += 1
            itemLoads.clear()
            categoryLoads.clear()
            searchCatalogLoads.clear()
            // cache is a plain LinkedHashMap, so every access synchronizes on the map itself.
            synchronized(cache) { cache.clear() }
            staged.forEach { (type, content) ->
                cats[type] = content.first
                fullCache[type] = content.second
                searchFeed.clear(type)
                publishCatalog(
                    type,
                    null,
                    CatalogLoadState(
                        items = content.second,
                        complete = true,
                    ),
                )
            }
            // getValue cannot fail here because "live" is always one of the staged keys.
            AdultAccess.register(session, staged.getValue("live").first)
            catalogRevision += 1
            liveRevision += 1
            generation += 1
            lastRefresh = System.currentTimeMillis()
            // apply() writes asynchronously. This is reached only after a full success.
            refreshPrefs.edit().putLong(refreshKey, lastRefresh).apply()
            refreshMessage = "Canales y carpetas actualizados. La guía se actualizará al abrir cada canal."
        } catch (cancellation: CancellationException) {
            refreshMessage = "Actualización detenida. Se conservó la lista disponible."
            // Rethrow with its original type; the `finally` below still resets
            // refreshing and the gate before the cancellation propagates.
            throw cancellation
        } catch (error: Exception) {
            refreshMessage = "No se pudo actualizar. Se conservó la lista disponible."
            throw error
        } finally {
            refreshing = false
            // Reached only after tryLock succeeded, so this always releases a lock this call
            // holds.
            refreshGate.unlock()
        }
    }


}
