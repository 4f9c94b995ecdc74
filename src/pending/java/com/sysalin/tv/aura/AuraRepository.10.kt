package com.sysalin.tv.aura

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class AuraRepository(private val context: Context) {
    private val cache = object : LinkedHashMap<String, List<AuraCatalog.Item>>() {}
    private val catalogGates = ConcurrentHashMap<String, Mutex>()
    private val catalogDiskGate = Mutex()
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    @Volatile private var catalogEpoch = 0

    suspend fun loadItems(type: String, category: String?): List<AuraCatalog.Item> {
        // A null and an empty category share one key.
        val key = "$type:${category.orEmpty()}"
        loadItemsMemory(category, this, type, key)?.let {
            publishCatalog(type, category, CatalogLoadState(rows = it, loaded = true))
            return it
        }
        // Memory is checked again under the per-key mutex, so concurrent callers for one key fetch
        // only once.
        val gate = catalogGates.getOrPut(key) { Mutex() }
        return gate.withLock {
            loadItemsMemory(category, this, type, key)?.let {
                publishCatalog(type, category, CatalogLoadState(rows = it, loaded = true))
                return it
            }
            // A change to catalogEpoch during this load makes its rows outdated, so they are no
            // longer published, cached or written to disk.
            val epoch = catalogEpoch
            // This is set when rows came from a fresh snapshot, so they are not written back.
            val disk = BooleanArray(1)
            var items = category?.let { cachedCategory(type, it) }
            val startedAt = System.nanoTime()
            if (items == null) items = try { withContext(Dispatchers.IO) {
            val movieRoot = session.service == 0 && type == "movies" && category == null
            val now = System.currentTimeMillis()
            fun showPartial(rows: List<AuraCatalog.Item>, stale: Boolean) {
                if (epoch != catalogEpoch) return
                val protected = if (movieRoot) {
                    val current = catalogStream(type).value.rows.size
                    // The root movie preview only grows. A partial set is shown only while fewer
                    // than 24 rows are visible and it adds rows, and it is cut to 24.
                    if (current >= 24 || rows.size <= current) return
                    rows.take(24)
                } else rows
                publishCatalog(type, category, CatalogLoadState(rows = protected, loading = true, stale = stale))
            }
            if (category == null) {
                val fresh = CatalogSnapshot.read(context.cacheDir, session.service, session.user, session.password, type, now) {
                    showPartial(it, false)
                }
                // A fresh but empty snapshot is not accepted for the root movie catalog, which
                // then goes to the network.
                if (fresh != null && (fresh.isNotEmpty() || !movieRoot)) {
                    disk[0] = true
                    return@withContext fresh
                }
            }
            val oldRows = if (category == null) {
                CatalogSnapshot.stale(context.cacheDir, session.service, session.user, session.password, type, now) {
                    showPartial(it, true)
                }.orEmpty()
            } else {
                emptyList()
            }
            // With no stale snapshot, the root movie load builds on the rows already shown.
            val baseRows = if (movieRoot && oldRows.isEmpty()) {
                catalogStream(type).value.rows
            } else {
                oldRows
            }
            publishCatalog(
                type,
                category,
                CatalogLoadState(rows = baseRows, loading = true, stale = oldRows.isNotEmpty()),
            )
            try {
                AuraApiClient.catalog(
                    session.service,
                    session.user,
                    session.password,
                    type,
                    category,
                ) { partial ->
                updateScope.ensureActive()
                if (epoch != catalogEpoch) return@catalog
                // Once the preview holds 24 rows, later partial batches are skipped, and the full
                // list comes with the final result.
                if (movieRoot && catalogStream(type).value.rows.size >= 24) return@catalog
                // For the root movie catalog keep a stable, deduplicated top-24 preview.
                val visible = if (movieRoot) {
                    (baseRows.take(24) + partial.take(24))
                        .distinctBy { it.id }
                        .take(24)
                } else if (oldRows.isNotEmpty()) oldRows else partial
                publishCatalog(
                    type,
                    category,
                    CatalogLoadState(
                        rows = visible,
                        loading = true,
                        stale = oldRows.isNotEmpty(),
                        elapsedMs = (System.nanoTime() - startedAt) / 1_000_000,
                    ),
                )
            }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the root movie catalog survives a fetch error. It becomes null and goes to
                // recovery, and every other catalog rethrows.
                if (session.service != 0 || type != "movies" || category != null) throw error
                null
            }.also {
                // An empty root movie catalog is recovered separately.
                if (movieRoot && it.isNullOrEmpty()) return@withContext recoverPlusMovies(epoch)
            } ?: emptyList()
            }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The rows already shown stay, loading is cleared and an error is set before
                // rethrowing.
                publishCatalog(type, category, catalogStream(type, category).value.copy(loading = false, error = "No se pudo completar el catálogo. Se conservan los títulos disponibles.", elapsedMs = (System.nanoTime() - startedAt) / 1_000_000))
                throw error
            }
            if (epoch != catalogEpoch) return@withLock items
            publishCatalog(type, category, CatalogLoadState(rows = items, loaded = true, elapsedMs = (System.nanoTime() - startedAt) / 1_000_000))
            if (epoch != catalogEpoch) return@withLock items
            if (category == null) {
                fullCache[type] = items
                catalogRevision += 1
                if (type == "live") liveRevision += 1
                // Rows that did not come from disk are written back as a best-effort snapshot.
                if (!disk[0]) updateScope.launch(Dispatchers.IO) {
                    catalogDiskGate.withLock {
                        // A reset while waiting for the disk gate cancels the write.
                        if (epoch != catalogEpoch) return@withLock
                        try {
                            CatalogSnapshot.write(context.cacheDir, session.service, session.user, session.password, type, items)
                        } catch (e: Exception) {
                        }
                    }
                }
            } else synchronized(cache) { cache[key] = items }
            items
        }
    }

}
