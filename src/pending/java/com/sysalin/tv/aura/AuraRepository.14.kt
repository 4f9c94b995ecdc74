package com.sysalin.tv.aura

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// State that no job reads: DurableJsonCache, Context.dataStore, the OkHttp client, EpgXmltvLoader,
// AuraState and Downloads stand nowhere in this project. Below them, the variants from the first
// piece (AuraRepository.kt) that lost to the versions the callers match: the nested Events,
// Signals, LiveIndex and CategoryIndex (the .14 fields are the ones read), SeriesEpisodes and
// Export (AuraCatalog.Season/Episode and SurveyQuestion stand nowhere, nothing reads them), the
// second searchFeed, the second epgGate and epgCache.
class AuraRepository {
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
    /**
     * The loader gets the client through a lambda, so it uses this repository's client and its
     * timeouts.
     */
    private val xml = EpgXmltvLoader(appContext) { http }

    /**
     * Stays null until a playlist state is published.
     */
    private val _playlistState = MutableStateFlow<AuraState?>(null)
    val playlistState: StateFlow<AuraState?> = _playlistState
    private val _downloadItems = MutableStateFlow<List<Downloads.DownloadedItem>>(emptyList())
    val downloadItems: StateFlow<List<Downloads.DownloadedItem>> = _downloadItems

    data class SeriesEpisodes(val seasons: List<AuraCatalog.Season>, val episodes: List<AuraCatalog.Episode>)
    data class Export(val kinds: String, val keywords: String, val device: String, val questions: List<SurveyQuestion>)
    private class Events(val items: Map<String, List<Pair<AuraCatalog.Item, Long>>>, val earliest: Long, val latest: Long)
    private class Signals(val changes: List<Change>, val items: List<Signal>, val subscriptions: List<SignalSubscription>, val hasSubscriptions: Boolean)
    private var signalsIndex: Signals? = null
    private val signalGate = Mutex()
    private val epgGate = Semaphore(2)
    private val epgCache = mutableMapOf<String, Pair<Long, List<JSONObject>>>()
    internal class LiveIndex(
        val items: List<AuraCatalog.Item>,
        val releaseAt: Map<String, Long>,
        val top: List<AuraCatalog.Item>,
        val hits: List<AuraCatalog.Item>,
    )
    internal class CategoryIndex(val content: SearchContent, val movied: List<AuraCatalog.Category>, val seried: List<AuraCatalog.Category>, val retro: List<AuraCatalog.Category>)
    /**
     * Lazy because updateScope is declared further down and would still be null if read during
     * construction; the feed is built on first use, after the scope exists.
     */
    private val searchFeed by lazy { SearchCatalogFeed(updateScope) }
    /**
     * Allows at most two guide operations holding a permit at the same time.
     */
}
