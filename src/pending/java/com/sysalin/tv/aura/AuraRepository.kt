package com.sysalin.tv.aura

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** Turns exact catalog, provider guide and detail data into UI state. */
class AuraRepository(val session: AuraSession, private val context: Context) {
    data class CategoryModel(val id: String, val category: String, val name: String)
    data class SeriesEpisodes(val seasons: List<AuraCatalog.Season>, val episodes: List<AuraCatalog.Episode>)
    data class Signal(val token: String, val device: String, val ip: String, val time: String, val message: String, val read: Boolean)
    data class SignalSubscription(val id: String, val keyword: String, val hits: Int)
    data class Export(val kinds: String, val keywords: String, val device: String, val questions: List<SurveyQuestion>)
    data class LiveKeyword(val id: String, val keyword: String)
    internal data class MetadataOverride(val title: String?, val poster: String?, val backdrop: String?, val plot: String?, val release: String?, val categories: List<String>?)
    internal data class Change(val id: String, val level: String, val time: String, val message: String, val kind: String, val title: String)
    internal data class EpgItem(val text: String, val starts: Long, val stops: Long, val code: String, val desc: String, val new: Boolean, val reminded: Boolean, val archive: Boolean, val live: Boolean)

    init {
        /**
         * Init blocks and property initializers run in declaration order, so AdultAccess is
         * initialized before any EPG source below is constructed.
         */
        AdultAccess.initialize(context)
    }

    val external = ExternalEpg(context, session)
    internal val discovery = TmdbDiscovery(this)
    internal val curated = CuratedEpg(context, session.service)
    private val research = ResearchEpg(context, session.service)
    private val sharedGuide = SharedEpg(context, session.service)
    private val providerXml = ProviderXmlEpg(context, session)
    internal val archive = EpgArchive(context, session)
    /**
     * Compose state, so bumping it recomposes every reader of the guide even when the data is
     * unchanged.
     */
    var generation by mutableIntStateOf(0)
        private set

    /** Bumps the guide render revision only — no change to cached EPG data. */
    fun refreshEpgDisplay() { generation++ }

    /** Drops the cached guide and bumps the render revision. */
    fun invalidateEpg() { epgCache.clear(); generation++ }
    var catalogRevision by mutableIntStateOf(0)
        private set
    var liveRevision by mutableIntStateOf(0)
        private set
    private val refreshGate = Mutex()
    private val refreshPrefs: SharedPreferences = context.getSharedPreferences("aura_catalog_refresh", Context.MODE_PRIVATE)
    // Per-account preference key: SHA-256 hex of service, user and password.
    private val refreshKey = MessageDigest.getInstance("SHA-256")
        .digest("${session.service}:${session.user}:${session.password}".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    var refreshing by mutableStateOf(false)
        private set
    var refreshMessage by mutableStateOf("")
        private set
    var lastRefreshAttempt = 0L
        private set
    /**
     * Seeded from the account's stored timestamp, or 0 if this account has never refreshed.
     * Changing the password changes refreshKey, so the stored time starts again at 0.
     */
    var lastRefresh by mutableLongStateOf(refreshPrefs.getLong(refreshKey, 0L))
        private set

    suspend fun refresh() {
        refreshLive()
    }

    private class Events(val items: Map<String, List<Pair<AuraCatalog.Item, Long>>>, val earliest: Long, val latest: Long)
    private class Signals(val changes: List<Change>, val items: List<Signal>, val subscriptions: List<SignalSubscription>, val hasSubscriptions: Boolean)
    internal class LiveIndex(
        val items: List<AuraCatalog.Item>,
        val releaseAt: Map<String, Long>,
        val top: List<AuraCatalog.Item>,
        val hits: List<AuraCatalog.Item>,
    )
    internal class CategoryIndex(val content: SearchContent, val movied: List<AuraCatalog.Category>, val seried: List<AuraCatalog.Category>, val retro: List<AuraCatalog.Category>)
    /**
     * Volatile so a change to the epoch is seen by coroutines reading it from other threads.
     */
    @Volatile
    private var catalogEpoch = 0
    private var epgUpdateJob: Job? = null
    private var eventsIndex: Events? = null
    private var signalsIndex: Signals? = null
    private var liveIndex: LiveIndex? = null
    internal val cache = RepositoryCache()
    private val cats = ConcurrentHashMap<String, List<AuraCatalog.Category>>()
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val liveIndexGate = Mutex()
    private val dailyGate = Mutex()
    private var dailyTime = 0L
    private var dailyKey = ""
    private var dailySaved: List<AuraCatalog.Item> = emptyList()
    private val signalGate = Mutex()
    private val eventIndexGate = Mutex()
    private val sortedCatalogs = ArrayDeque<SortedCatalog>()
    internal val preparedSearch = PreparedCatalogIndexes()
    private val catalogStreams = ConcurrentHashMap<String, MutableStateFlow<CatalogLoadState>>()
    /**
     * Lazy because updateScope is declared further down and would still be null if read during
     * construction; the feed is built on first use, after the scope exists.
     */
    private val searchFeed by lazy { SearchCatalogFeed(updateScope) }
    private val searchTrendsDir = File(context.cacheDir, "aura-search-trends")
    private val catalogGates = ConcurrentHashMap<String, Mutex>()
    private val catalogDiskGate = Mutex()
    private val detailCache = ConcurrentHashMap<String, JSONObject>()
    private val presentationCache = ConcurrentHashMap<String, JSONObject>()
    /**
     * The user length prefix keeps scopes distinct when fields contain colons, e.g. user "a:b"
     * with password "c" gives "3:a:b:c" while user "a" with password "b:c" gives "1:a:b:c".
     */
    internal val metadataScope = "art157:${session.service}:${session.user.length}:${session.user}:${session.password}"
    /**
     * SupervisorJob keeps one failed shared load from cancelling its siblings; Main.immediate runs
     * work at once when already on the main thread instead of posting it.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val itemLoads = SharedLoads<List<AuraCatalog.Item>>(updateScope)
    private val detailLoads = SharedLoads<JSONObject>(updateScope)
    private val presentationLoads = SharedLoads<JSONObject>(updateScope)
    private val categoryLoads = SharedLoads<List<AuraCatalog.Category>>(updateScope)
    private val trendCategoryLoads = SharedLoads<List<AuraCatalog.Item>>(updateScope)
    internal val trendCategorySnapshots = ConcurrentHashMap<String, Pair<Long, List<AuraCatalog.Item>>>()
    var epgUpdating by mutableStateOf(false)
        private set
    var epgUpdateMessage by mutableStateOf("")
        private set
    /**
     * Allows at most two guide operations holding a permit at the same time.
     */
    private val epgGate = Semaphore(2)
    private val categoryIndexGate = Mutex()
    private val categoryIndexes = mutableMapOf<String, CategoryIndex>()
    private val searchCatalogLoads = SharedLoads<Unit>(updateScope)
    private val epgCache = mutableMapOf<String, Pair<Long, List<JSONObject>>>()
}
