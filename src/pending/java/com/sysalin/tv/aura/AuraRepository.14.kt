package com.sysalin.tv.aura

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

class AuraRepository private constructor(context: Context) {
    /**
     * Holding the application context keeps an Activity from being retained by this repository.
     */
    private val appContext = context.applicationContext
    private val cache = DurableJsonCache(appContext, "aura_v1")
    private val settings = appContext.dataStore
    /**
     * The call timeout of 18 s equals the 8 s connect timeout plus the 10 s read timeout, so it
     * caps the whole call, including redirects and retries.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(18, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val deferredMutex = Mutex()
    /**
     * The loader gets the client through a lambda, so it uses this repository's client and its
     * timeouts.
     */
    private val xml = EpgXmltvLoader(appContext) { http }

    /**
     * Stays null until a playlist state is published.
     */
    private val _playlistState = MutableStateFlow<AuraState?>(null)
    /**
     * Callers get read-only views; only this class writes the backing MutableStateFlows.
     */
    val playlistState: StateFlow<AuraState?> = _playlistState
    private val _catalogRows = MutableStateFlow<List<AuraCatalog.Item>>(emptyList())
    val catalogRows: StateFlow<List<AuraCatalog.Item>> = _catalogRows
    /**
     * Starts with stale = true, no rows and not loading, whereas a plain CatalogLoadState() has
     * stale = false.
     */
    private val _catalogLoad = MutableStateFlow(CatalogLoadState(stale = true))
    val catalogLoad: StateFlow<CatalogLoadState> = _catalogLoad
    private val _catalogCats = MutableStateFlow<Map<String, List<AuraCatalog.Item>>>(emptyMap())
    val catalogCats: StateFlow<Map<String, List<AuraCatalog.Item>>> = _catalogCats
    private val _eventItems = MutableStateFlow<List<AuraCatalog.Item>>(emptyList())
    val eventItems: StateFlow<List<AuraCatalog.Item>> = _eventItems
    private val _eventFolders = MutableStateFlow<Map<String, String>>(emptyMap())
    val eventFolders: StateFlow<Map<String, String>> = _eventFolders
    private val _downloadItems = MutableStateFlow<List<Downloads.DownloadedItem>>(emptyList())
    val downloadItems: StateFlow<List<Downloads.DownloadedItem>> = _downloadItems

    // Rethrows any throwable without declaring it (sneaky throw).
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(value: Throwable): Nothing = throw value as T

    data class CatalogLoadState(
        val rows: List<AuraCatalog.Item> = emptyList(),
        val loading: Boolean = false,
        val complete: Boolean = false,
        val stale: Boolean = false,
        val error: String = "",
        val elapsedMs: Long = 0L,
    )

    internal data class CategoryIndex(
        val rows: List<AuraCatalog.Item>,
        val categories: Map<String, List<AuraCatalog.Item>>,
        val complete: Boolean,
    )

    private data class Events(
        val rows: List<AuraCatalog.Item>,
        val folders: Map<String, String>,
        val index: EventSearch.Index,
    )

    internal data class LiveIndex(
        val rows: List<AuraCatalog.Item>,
        val byCategory: Map<String, List<AuraCatalog.Item>>,
        val complete: Boolean,
    )

    private data class Signals(
        val rows: List<AuraCatalog.Item>,
        val folders: Map<String, String>,
        val index: SignalIndex,
    )

    private data class SortedCatalog(
        val rows: List<AuraCatalog.Item>,
        val alpha: Boolean,
        val result: List<AuraCatalog.Item>,
    )
}
