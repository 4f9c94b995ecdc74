package com.sysalin.tv.aura

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class AuraRepository(private val context: Context) {

    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()

    @Volatile private var catalogEpoch = 0

    private val catalogDiskGate = Mutex()
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Comparte una única carga en curso por tipo entre todas las búsquedas.
    private val searchCatalogLoads = SharedLoads<Unit>()

    internal suspend fun loadForSearch(type: String) {
        searchCatalogLoads.get(type) { loadSearchCatalog(type) }
    }

    // Si el tipo aún no tiene items en memoria, los reúne de todas sus categorías
    // (dos a la vez), los publica y guarda una copia en disco.
    private suspend fun loadSearchCatalog(type: String) {
        if (items(type).isNotEmpty() || type == "live") return
        val categories = categories(type)
        if (categories.isEmpty()) return

        val merged = LinkedHashMap<String, AuraCatalog.Item>()
        val semaphore = Semaphore(2)
        supervisorScope {
            categories.forEach { category ->
                launch {
                    semaphore.withPermit {
                        val rows = runCatching { items(type, category.id) }.getOrDefault(emptyList())
                        // Launched children can run in parallel on the caller's dispatcher; a
                        // later category overwrites an earlier item with the same id.
                        synchronized(merged) { rows.forEach { merged[it.id] = it } }
                    }
                }
            }
        }

        // If every category failed or came back empty, nothing is cached, so a later search
        // retries.
        if (merged.isNotEmpty()) {
            val result = merged.values.toList()
            fullCache[type] = result
            catalogRevision = catalogRevision + 1
            publishCatalog(type, null, CatalogLoadState(result, complete = true))
            // The disk write runs apart from the caller and serialized by catalogDiskGate; its
            // errors are swallowed.
            updateScope.launch(Dispatchers.IO) {
                catalogDiskGate.withLock {
                    runCatching {
                        CatalogSnapshot.write(
                            context.cacheDir,
                            session.service,
                            session.user,
                            session.password,
                            type,
                            result
                        )
                    }
                }
            }
        }
    }

    // Recuperación manual del catálogo de películas por tandas de dos categorías.
    // Publica el progreso mientras no haya filas visibles; si alguna categoría falla,
    // publica lo reunido y lanza un error.
    private suspend fun recoverPlusMovies(epoch: Int): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        val movies = "movies"
        val categories = allFolders(movies)
        if (categories.isEmpty()) throw IOException("No hay categorías disponibles.")

        val recovered = LinkedHashMap<String, AuraCatalog.Item>()
        // Seeded with the rows already shown so a partial publish keeps them, while loaded holds
        // only fetched rows and is what gets returned.
        catalogStream(movies).value.rows.forEach { recovered[it.id] = it }
        val loaded = LinkedHashMap<String, AuraCatalog.Item>()
        var pending = false

        // Waves of two, for example five categories run as 2, 2, then 1.
        categories.chunked(2).forEach { wave ->
            coroutineContext.ensureActive()
            // The epoch is checked before and after each wave because catalogEpoch can change
            // while a wave is being awaited; throwing then keeps rows from an older catalog from
            // being published.
            if (epoch != catalogEpoch) throw CancellationException("Catálogo actualizado")
            val loads = coroutineScope {
                wave.map { category ->
                    async {
                        // A failed category becomes null and marks the run pending instead of
                        // cancelling its sibling in the wave.
                        runCatching { items(movies, category.id) }.getOrNull()
                    }
                }.awaitAll()
            }
            loads.forEach { rows ->
                if (rows == null) {
                    pending = true
                } else {
                    rows.forEach {
                        loaded[it.id] = it
                        recovered[it.id] = it
                    }
                }
            }
            if (epoch != catalogEpoch) throw CancellationException("Catálogo actualizado")
            // Only a 24-row preview, and only while nothing is visible yet.
            if (recovered.isNotEmpty() && catalogStream(movies).value.rows.isEmpty()) {
                publishCatalog(movies, null, CatalogLoadState(recovered.values.take(24), current = true))
            }
        }

        if (pending) {
            publishCatalog(movies, null, CatalogLoadState(recovered.values.toList(), current = true))
            throw IOException("Algunas categorías siguen pendientes.")
        }
        loaded.values.toList()
    }

}
