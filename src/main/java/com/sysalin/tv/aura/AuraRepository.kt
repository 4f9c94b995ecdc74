/*
 * Loads the live, movies and series catalogs of one account session and turns them into observable
 * UI state, along with their folders, title details and per-channel guide rows. Catalog data flows
 * from the provider request or disk snapshot into the in-memory maps: `fullCache` holds whole
 * types, `cache` holds per-category slices and `cats` holds folders. From there `publishCatalog`
 * pushes it, filtered by the hidden folders kept in SharedPreferences, into one StateFlow per
 * "type:category" key. `refreshLive` stages all three types before touching disk or memory, then
 * bumps `catalogEpoch` so that loads begun earlier stop publishing or caching. Detail JSON passes
 * through `detailCache`, `presentationCache` and metadata snapshots with TMDB enrichment. Guide
 * rows are fetched through a chain of sources, filtered by the user's guide settings, merged with
 * archived history and cached per channel for a minute.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.sysalin.tv.aura.updateRecentEpg as refreshRecentEpg

/** Turns exact catalog, provider guide and detail data into UI state. */
class AuraRepository(val session: AuraSession, internal val context: Context) {
    data class CategoryModel(val id: String, val category: String, val name: String)
    data class Signal(val token: String, val device: String, val ip: String, val time: String, val message: String, val read: Boolean)
    data class SignalSubscription(val id: String, val keyword: String, val hits: Int)
    data class LiveKeyword(val id: String, val keyword: String)
    internal data class MetadataOverride(val title: String?, val poster: String?, val backdrop: String?, val plot: String?, val release: String?, val categories: List<String>?)
    internal data class Change(val id: String, val level: String, val time: String, val message: String, val kind: String, val title: String)
    internal data class EpgItem(val text: String, val starts: Long, val stops: Long, val code: String, val desc: String, val new: Boolean, val reminded: Boolean, val archive: Boolean, val live: Boolean)

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so AdultAccess is
     * initialized before `curated`, the preferences and every other field below are built.
     */
    init {
        AdultAccess.initialize(context)
    }

    /**
     * Curated guide matcher; `epg` asks it for a provider or external id for a channel, and drops
     * approximate matches while approximate guides are disabled.
     */
    internal val curated = CuratedEpg(context, session.service)
    /**
     * Compose counter the guide screens read; incrementing it forces a redraw. It is bumped after
     * refreshes, folder changes and EPG updates. The internal setter lets package-level helpers
     * bump it too.
     */
    var generation by mutableIntStateOf(0)
        internal set

    /** Bumps the guide render revision only — no change to cached EPG data. */
    fun refreshEpgDisplay() { generation++ }

    /** Drops the cached guide and bumps the render revision. */
    fun invalidateEpg() { epgCache.clear(); generation++ }
    /**
     * Bumped whenever a whole-type list replaces `fullCache`: in `refreshLive`,
     * `loadSearchCatalog` and `loadItems` with a null category.
     */
    var catalogRevision by mutableIntStateOf(0)
        private set
    /**
     * Bumped when the live list is replaced or when hidden folders change, since both alter which
     * channels are visible.
     */
    var liveRevision by mutableIntStateOf(0)
        private set
    /**
     * `refreshLive` takes this with tryLock, so a second refresh started while one runs returns at
     * once instead of queueing behind it.
     */
    private val refreshGate = Mutex()
    /**
     * Stores the last successful refresh time under `refreshKey` and the hidden folder id sets
     * under "<refreshKey>:folders:<type>", so both are kept separately for each account.
     */
    private val refreshPrefs: SharedPreferences = context.getSharedPreferences("aura_catalog_refresh", Context.MODE_PRIVATE)
    // Per-account preference key: SHA-256 hex of service, user and password.
    private val refreshKey = MessageDigest.getInstance("SHA-256")
        .digest("${session.service}:${session.user}:${session.password}".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    /**
     * True only while `refreshLive` runs; reset in its finally block whether the refresh succeeds,
     * fails or is cancelled.
     */
    var refreshing by mutableStateOf(false)
        private set
    var refreshMessage by mutableStateOf("")
        private set
    /**
     * Wall-clock millis of the last refresh start, set even when the refresh later fails; unlike
     * the fields around it, this is not Compose state.
     */
    var lastRefreshAttempt = 0L
        private set
    /**
     * Starts from the persisted value; 0 means this account never completed a refresh, which is
     * one half of the first-run test in `refreshLive`.
     */
    var lastRefresh by mutableLongStateOf(refreshPrefs.getLong(refreshKey, 0L))
        private set

    /**
     * Refreshes all three catalog types, not only live, by delegating to `refreshLive`.
     */
    suspend fun refresh() {
        refreshLive()
    }

    /**
     * Incremented only by `refreshLive`. Loads capture it at start and compare it before
     * publishing or caching, so results fetched before a refresh cannot overwrite the refreshed
     * data. It is also part of the `dailyChannels` cache key.
     */
    @Volatile
    private var catalogEpoch = 0
    /**
     * Job of the most recent `updateFullEpg` or `updateRecentEpg`, cancelled by `stopEpgUpdate`.
     */
    private var epgUpdateJob: Job? = null
    /**
     * Memo for `eventSignals`, kept only when it was built from the current `fullCache["live"]`
     * instance.
     */
    private var eventsIndex: Events? = null
    /**
     * Memo for `mergedAvailable`; it is valid only while its rows are the same instance as
     * `fullCache["live"]`.
     */
    private var liveIndex: LiveIndex? = null
    /**
     * Per-category item slices keyed "type:category". Every read and write here goes through
     * synchronized(cache).
     */
    internal val cache = RepositoryCache()
    /**
     * Full folder list per type, including hidden folders; `categories` and `visible` apply the
     * hidden set on top.
     */
    private val cats = ConcurrentHashMap<String, List<AuraCatalog.Category>>()
    /**
     * Complete item list per type, unfiltered. Identity-keyed memos compare against these
     * instances with ===.
     */
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val liveIndexGate = Mutex()
    private val dailyGate = Mutex()
    /**
     * The three daily fields hold the last `dailyChannels` result, its key and its elapsedRealtime
     * stamp; they are read under `dailyGate`.
     */
    internal var dailyTime = 0L
    internal var dailyKey = ""
    internal var dailySaved: List<AuraCatalog.Item> = emptyList()
    private val eventIndexGate = Mutex()
    /**
     * Bounded FIFO of sort results, at most MAX_SORTED_CATALOGS entries, guarded by synchronized
     * on the deque itself.
     */
    private val sortedCatalogs = ArrayDeque<SortedCatalog>()
    internal val preparedSearch = PreparedCatalogIndexes()
    /**
     * One MutableStateFlow per "type:category" key, created lazily by `catalogStream`; this class
     * only adds entries and never removes them.
     */
    private val catalogStreams = ConcurrentHashMap<String, MutableStateFlow<CatalogLoadState>>()
    /**
     * Holds one subdirectory per trend window, each holding a catalog snapshot of at most six
     * rows.
     */
    private val searchTrendsDir = File(context.cacheDir, "aura-search-trends")
    /**
     * Mutex per load key, created on demand with getOrPut. Keys are "categories:<type>" for
     * folders and "type:category" for items, so a folder load and an item load never block each
     * other.
     */
    private val catalogGates = ConcurrentHashMap<String, Mutex>()
    /**
     * Serialises every whole-catalog snapshot write (refresh, background write-back and search
     * catalog) so that two writers never interleave files of the same type.
     */
    private val catalogDiskGate = Mutex()
    /**
     * Detail JSON keyed "type:id". It is trimmed when it reaches 20 entries by removing whichever
     * key iterates first, which in a ConcurrentHashMap is not necessarily the oldest.
     */
    private val detailCache = ConcurrentHashMap<String, JSONObject>()
    private val presentationCache = ConcurrentHashMap<String, JSONObject>()
    /**
     * Scope string passed to MetadataSnapshot so detail snapshots are kept per account. The user
     * length keeps the boundary between user and password unambiguous even when the user contains
     * a colon.
     */
    internal val metadataScope = "art157:${session.service}:${session.user.length}:${session.user}:${session.password}"
    /**
     * SupervisorJob lets one failing child coroutine fail without cancelling the others. `close`
     * cancels the whole scope, which also stops the shared loads built on it.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Item loads keyed "type:category"; `refreshLive` clears this, together with the category and
     * search-catalog loads, after a refresh.
     */
    private val itemLoads = SharedLoads<List<AuraCatalog.Item>>(updateScope)
    private val detailLoads = SharedLoads<JSONObject>(updateScope)
    private val presentationLoads = SharedLoads<JSONObject>(updateScope)
    private val categoryLoads = SharedLoads<List<AuraCatalog.Category>>(updateScope)
    private val trendCategoryLoads = SharedLoads<List<AuraCatalog.Item>>(updateScope)
    /**
     * Per-key pairs of a stamp and rows, used as snapshots of trend category loads.
     */
    internal val trendCategorySnapshots = ConcurrentHashMap<String, Pair<Long, List<AuraCatalog.Item>>>()
    /**
     * Guard flag: both EPG update entry points return early while it is true, so at most one
     * update job runs at a time.
     */
    var epgUpdating by mutableStateOf(false)
        internal set
    var epgUpdateMessage by mutableStateOf("")
        internal set
    /**
     * Guards `categoryIndexes`, which is a plain mutableMap and is touched only inside this lock.
     */
    private val categoryIndexGate = Mutex()
    private val categoryIndexes = mutableMapOf<String, CategoryIndex>()
    private val searchCatalogLoads = SharedLoads<Unit>(updateScope)
    /**
     * Fetches folders and items for live, movies and series, then writes all of them to disk, then
     * swaps them into memory. Any failure before the disk step leaves both disk and memory
     * untouched. Exceptions are rethrown after the status message is set.
     */
    suspend fun refreshLive() {
        // The return happens before the try block, so unlock in finally runs only for a caller
        // that actually holds the gate.
        if (!refreshGate.tryLock()) return
        lastRefreshAttempt = System.currentTimeMillis()
        refreshing = true
        refreshMessage = "Actualizando canales y carpetas…"
        try {
            // associateWith over a fixed list keeps the order live, movies, series. The first type
            // that throws aborts the block, so a partial set is never staged.
            val staged = withContext(Dispatchers.IO) {
                listOf("live", "movies", "series").associateWith { type ->
                    val firstRunWithoutSnapshot =
                        lastRefresh == 0L && CatalogSnapshot.savedAt(
                            context.cacheDir, session.service, session.user, session.password, type
                        ) == 0L
                    val folders: List<AuraCatalog.Category>
                    val items: List<AuraCatalog.Item>
                    if (firstRunWithoutSnapshot) {
                        // First run without a disk snapshot: load the complete
                        // folders before the items.
                        folders = allFolders(type)
                        // The key "$type:" equals the one `items(type)` builds for a null
                        // category, so a concurrent whole-type load goes through the same entry as
                        // this fetch.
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
                        // This path bypasses the folder memo and `categoryLoads`, requesting
                        // folders straight from the provider so the refresh never reuses the old
                        // `cats` list.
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
                    // An empty folder or item list for any type counts as failure. The exception
                    // reaches the generic catch, which keeps the current lists and rethrows.
                    if (folders.isEmpty() || items.isEmpty()) {
                        throw IllegalStateException("Incomplete catalog")
                    }
                    folders to items
                }
            }

            // Persist the complete tuple under the catalog disk mutex.
            withContext(Dispatchers.IO) {
                // Items are written before categories for each type. The disk gate keeps
                // background write-backs from `loadItems` and `loadSearchCatalog` from writing the
                // same files at the same time.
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
            // The epoch bump comes before these clears, so loads already running under the old
            // epoch discard their results, and the next request for any key starts a fresh load.
            itemLoads.clear()
            categoryLoads.clear()
            searchCatalogLoads.clear()
            // Drops per-category slices; later category requests are answered from the new full
            // lists through `cachedCategory`.
            synchronized(cache) { cache.clear() }
            // Each type's folders and items replace the memory copies. Its search feed is reset,
            // and its whole-type stream gets the new rows marked complete; `publishCatalog`
            // applies the hidden folders.
            staged.forEach { (type, content) ->
                cats[type] = content.first
                fullCache[type] = content.second
                searchFeed.clear(type)
                publishCatalog(
                    type,
                    null,
                    CatalogLoadState(
                        rows = content.second,
                        complete = true,
                    ),
                )
            }
            // Registers the new live folders with AdultAccess, as `loadCategories` does when it
            // loads live folders.
            AdultAccess.register(session, staged.getValue("live").first)
            // All three counters move together so that catalog screens, live screens and the guide
            // recompose from the new data.
            catalogRevision += 1
            liveRevision += 1
            generation += 1
            lastRefresh = System.currentTimeMillis()
            // Persisting the time makes later runs skip the first-run path for this account.
            refreshPrefs.edit().putLong(refreshKey, lastRefresh).apply()
            refreshMessage = "Canales y carpetas actualizados. La guía se actualizará al abrir cada canal."
        } catch (cancellation: CancellationException) {
            // The status text tells the user the previous list was kept, which holds because
            // memory is only swapped after staging and the disk write.
            refreshMessage = "Actualización detenida. Se conservó la lista disponible."
            // Rethrow with its original type; the `finally` below still resets
            // refreshing and the gate before the cancellation propagates.
            throw cancellation
        } catch (error: Exception) {
            // Any other failure, including the "Incomplete catalog" check, keeps the current lists
            // and still propagates to the caller.
            refreshMessage = "No se pudo actualizar. Se conservó la lista disponible."
            throw error
        } finally {
            // Runs on every exit path, including the rethrown cancellation, so the gate can never
            // stay locked.
            refreshing = false
            refreshGate.unlock()
        }
    }

    /** Available live rows for the given sources, filtered for display. */
    suspend fun mergedLive(sources: List<String>): List<AuraCatalog.Item> =
        visible("live", mergedAvailable(sources))

    /** Today's channels from the non-adult sports folders. Other services get
     *  their plain live list. */
    suspend fun dailyChannels(): List<AuraCatalog.Item> {
        // For services other than 0 this is simply the visible live list; the sports-folder
        // filtering below is specific to service 0.
        if (session.service != 0) return items("live")
        // The gate keeps two callers from checking and rebuilding the saved list at the same time.
        dailyGate.withLock {
            // Failing to load folders yields no folders, not an error; cancellation is still
            // rethrown.
            val all = try {
                categories("live")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            val folders = all
                .filter { !LiveFolderPolicy.adult(it.name) && DailySignalCatalog.sportsFolder(it.name) }
            // Key example: for day D, epoch 3 and sports folders 12 and 40, the key is
            // "D:3:12,40". A new day, a refresh or a folder change therefore misses the saved
            // list.
            val key = "${ArenaData.today()}:$catalogEpoch:${folders.joinToString(",") { it.id }}"
            // elapsedRealtime is monotonic, so changing the device clock cannot stretch or shorten
            // the five-minute reuse window.
            val clock = SystemClock.elapsedRealtime()
            // Reuse the saved list for five minutes while the day, epoch and folder set are unchanged.
            if (key == dailyKey && clock - dailyTime < 300_000L) return dailySaved
            // The key and clock computed above are handed to the fetch, and the fetch runs in a
            // child scope of this call while the gate is still held.
            return coroutineScope { fetchDailyChannels(this, folders, key, clock) }
        }
    }

    /**
     * Uses a prebuilt index over the full live list when one is available. Otherwise it merges
     * rows fetched per source, keeping the first copy of each id in source order.
     */
    private suspend fun mergedAvailable(sources: List<String>): List<AuraCatalog.Item> {
        val block = fullCache["live"]
        if (block != null) {
            val built = liveIndexGate.withLock {
                // The === check rebuilds the index only when `fullCache["live"]` has been
                // replaced, without comparing contents.
                liveIndex?.takeIf { it.rows === block }
                    ?: withContext(Dispatchers.Default) { MergedAvailableIndex(block).run() }.also { liveIndex = it }
            }
            // An incomplete index does not answer the request; control falls through to the
            // per-source fetch below.
            if (built.complete) return withContext(Dispatchers.Default) { MergedAvailableSources(sources, built).run() }
        }
        // supervisorScope keeps one failing source fetch from cancelling the other fetches started
        // in it.
        val merged = supervisorScope { mergedAvailableRows(sources, this@AuraRepository) }
        return withContext(Dispatchers.Default) { sortedMerged(merged) }
    }

    // The per-source rows in source order; the first copy of an id wins, as in the index path.
    private fun sortedMerged(merged: List<List<AuraCatalog.Item>>): List<AuraCatalog.Item> =
        merged.flatten().distinctBy { it.id }

    /**
     * Rows are matched by identity and folder names by equality. The built index is memoised only
     * when it was built from the current full live list, so indexes over partial search lists are
     * rebuilt on each call.
     */
    internal suspend fun eventSignals(list: List<AuraCatalog.Item>, names: Map<String, String>): EventSearch.Index {
        return eventIndexGate.withLock {
            eventsIndex?.takeIf { it.rows === list && it.folders == names }?.index
                ?: withContext(Dispatchers.Default) { buildEventIndex(list, names) }.also {
                    if (fullCache["live"] === list) eventsIndex = Events(list, names, it)
                }
        }
    }

    // Reuses the last index while the rows and folder names are unchanged; only the live catalog is kept.
    private suspend fun indexedSignals(list: List<AuraCatalog.Item>, names: Map<String, String>): SignalIndex =
        signalGate.withLock {
            // A hit returns straight out of the lock without rebuilding.
            signalsIndex?.takeIf { it.rows === list && it.folders == names }?.index?.let { return@withLock it }
            // This takes `eventIndexGate` while `signalGate` is held; code needing both locks must
            // take them in this order to avoid deadlock.
            val events = eventSignals(list, names)
            val index = withContext(Dispatchers.Default) { buildSignalIndex(list, names, events) }
            // As with events, only an index built over the current full live list is kept.
            if (fullCache["live"] === list) {
                signalsIndex = Signals(list, names, index)
            }
            index
        }

    /**
     * A null category maps to an empty string in the snapshot key, and the stored rows are
     * filtered by the current hidden folders on read.
     */
    internal suspend fun previewCatalog(type: String, category: String?, sort: String): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        visible(type, PosterShelfSnapshot.read(context.cacheDir, session.service, session.user, session.password, type, category.orEmpty(), sort, System.currentTimeMillis()))
    }

    /**
     * Write failures come back as Result.failure instead of being thrown.
     */
    internal suspend fun rememberPreview(type: String, category: String?, sort: String, rows: List<AuraCatalog.Item>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            PosterShelfSnapshot.write(context.cacheDir, session.service, session.user, session.password, type, category.orEmpty(), sort, rows)
        }
    }

    // Keeps the most recent sorted results, evicting the oldest first.
    internal suspend fun sortedCatalog(base: List<AuraCatalog.Item>, alpha: Boolean): List<AuraCatalog.Item> {
        // The first lock only looks up; the sort itself runs outside the lock so other callers are
        // not blocked while it runs.
        synchronized(sortedCatalogs) {
            sortedCatalogs.firstOrNull { it.rows === base && it.alpha == alpha }?.let { return it.result }
        }
        val rows = withContext(Dispatchers.Default) { sortCatalogRows(base, alpha) }
        synchronized(sortedCatalogs) {
            // FIFO eviction: with a limit of six, storing a seventh result drops the earliest
            // entry.
            if (sortedCatalogs.size >= MAX_SORTED_CATALOGS) sortedCatalogs.removeFirst()
            sortedCatalogs += SortedCatalog(base, alpha, rows)
        }
        return rows
    }

    private val signalGate = Mutex()
    private var signalsIndex: Signals? = null

    /**
     * Built lazily because it captures `updateScope` and the loading functions defined in this
     * class.
     */
    private val searchFeed by lazy {
        SearchCatalogFeed(
            scope = updateScope,
            fetchVisible = { type ->
                val initialItems = if (type == "live") {
                    // Guide timestamps are in seconds, so the clock is divided down from millis.
                    val now = System.currentTimeMillis() / 1000
                    val cachedVisible = visible("live", cachedForSearch("live"))
                    // For live, the flow starts with up to 40 cached visible channels ranked by
                    // relevance and current programme.
                    LiveBrowseRelevance.rank(
                        cachedVisible,
                        cachedProgrammeHints(now),
                        now,
                    ).take(40)
                } else {
                    emptyList()
                }

                flow {
                    var visibleCount = 0
                    if (initialItems.isNotEmpty()) {
                        visibleCount = initialItems.size
                        emit(initialItems)
                    }

                    for (category in categories(type)) {
                        // Once the whole type is in `fullCache`, walking categories one by one is
                        // stopped.
                        if (fullCache.containsKey(type)) break
                        val categoryItems = visible(
                            type,
                            items(type, category.id.ifBlank { category.name }),
                        )
                        if (categoryItems.isNotEmpty()) {
                            visibleCount += categoryItems.size
                            emit(categoryItems)
                            // Live stops at 40 rows. Example: with 35 ranked rows emitted first,
                            // the first category holding 10 visible rows brings the count to 45
                            // and ends the flow.
                            if (type == "live" && visibleCount >= 40) break
                        }
                    }
                }
            },
            fetchCachedVisible = { type -> visible(type, cachedForSearch(type)) },
        )
    }

    /**
     * With complete set, the full folder and live lists are loaded first. Otherwise whatever is
     * cached is used, which may be only per-category slices.
     */
    internal suspend fun signalAlternatives(current: AuraCatalog.Item, complete: Boolean): List<SignalIndex.Match> {
        // The returned list is discarded; the call fills `cats`, so the folder names read two
        // lines below are present.
        if (complete) categories("live")
        val source = fullCache["live"] ?: if (complete) items("live") else withContext(Dispatchers.Default) { cachedForSearch("live") }
        val names = cachedCategoryNames("live")
        val signals = indexedSignals(source, names)
        val hints = cachedProgrammeHints(System.currentTimeMillis() / 1000)
        return withContext(Dispatchers.Default) { signalAlternatives(signals, current, hints) }
    }

    /**
     * Runs the search off the main thread; the default limit is 120 results.
     */
    internal suspend fun search(
        items: List<AuraCatalog.Item>,
        query: String,
        limit: Int = 120,
    ): List<AuraCatalog.Item> =
        withContext(Dispatchers.Default) { searchRows(items, query, limit) }

    /**
     * Reads `detailCache`, where `presentation` also stores its enriched JSON, so this returns
     * enriched data after `presentation` ran and raw details otherwise.
     */
    internal fun cachedPresentation(item: AuraCatalog.Item): JSONObject? {
        val target = TitleMetadataPolicy.target(item) ?: return null
        return detailCache["${target.type}:${target.id}"]
    }

    /**
     * One flow per "type:category" key; a null category becomes an empty string.
     */
    internal fun catalogStream(type: String, category: String? = null): StateFlow<CatalogLoadState> {
        val key = "$type:${category.orEmpty()}"
        catalogStreams[key]?.let { return it }
        // The first value is seeded from memory: the search-ready whole-type rows for a null
        // category, or the stored slice for a category.
        val cached = (if (category == null) cachedForSearch(type) else synchronized(cache) { cache["$type:$category"] }).orEmpty()
        val stream = MutableStateFlow(CatalogLoadState(cached))
        // putIfAbsent makes racing callers share one flow; the flow built by the losing caller is
        // discarded.
        return catalogStreams.putIfAbsent(key, stream) ?: stream
    }

    internal fun searchStream(type: String): StateFlow<List<AuraCatalog.Item>> =
        searchFeed.stream(type)

    /**
     * The trend snapshot for this window is read regardless of age, then filtered by hidden
     * folders and cut to six rows.
     */
    internal suspend fun cachedSearchTrends(type: String, window: String): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        val cached = CatalogSnapshot.stale(File(searchTrendsDir, window), session.service, session.user, session.password, type, System.currentTimeMillis()) ?: emptyList()
        visible(type, cached).take(6)
    }

    internal val discovery = TmdbDiscovery(this)

    /** Pages through discovery results (at most three pages) until six trend rows are collected,
     *  reporting progress as rows arrive, then saves the top rows as this window's snapshot. */
    internal suspend fun loadSearchTrends(type: String, window: String, onProgress: (List<AuraCatalog.Item>) -> Unit) {
        // LinkedHashMap keeps arrival order and keeps the first row seen for each id.
        val collected = LinkedHashMap<String, AuraCatalog.Item>()
        // Loading the full catalog is best effort; on failure whatever is already cached is ranked
        // instead.
        try { loadForSearch(type) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
        val source = withContext(Dispatchers.Default) {
            // Rows the session may not show under AdultAccess are removed before matching.
            cachedForSearch(type).filter { AdultAccess.allowed(session, it) }
        }
        if (source.isEmpty()) return
        val index = withContext(Dispatchers.Default) { LoadSearchTrendsIndex(source).run() }
        // Each page asks only for the remaining count and excludes the ids already collected.
        // Example: 4 rows from page 1 means page 2 asks for 2.
        for (page in 1..3) {
            val found = try { discovery.searchTrends(window, type, page, index, 6 - collected.size, collected.keys) }
            catch (ce: CancellationException) { throw ce } catch (_: Exception) { null }
            // A failed page stops paging; rows already collected are still reported and saved.
            if (found == null) break
            for (i in found.items) collected.putIfAbsent(i.id, i)
            if (found.items.isNotEmpty()) onProgress(collected.values.toList())
            if (collected.size >= 6 || !found.more) break
        }
        val top = collected.values.take(6)
        // An empty result leaves the previous snapshot for this window in place; write failures
        // are ignored.
        if (top.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                runCatching {
                    val s = session
                    CatalogSnapshot.write(File(searchTrendsDir, window), s.service, s.user, s.password, type, top)
                }
            }
        }
    }

    /**
     * Publishes hidden-folder-filtered rows to the key's stream and records the same rows in the
     * search feed.
     */
    internal fun publishCatalog(type: String, category: String?, state: CatalogLoadState) {
        // The cast holds because `catalogStream` only ever stores MutableStateFlow instances.
        @Suppress("UNCHECKED_CAST")
        (catalogStream(type, category) as MutableStateFlow<CatalogLoadState>).value =
            state.copy(rows = visible(type, state.rows))
        searchFeed.record(type, category, visible(type, state.rows), state.complete)
    }

    /**
     * Finds the series an item belongs to and returns its ordered items, or an empty list when no
     * series can be found.
     */
    suspend fun sequence(item: AuraCatalog.Item): List<AuraCatalog.Item> {
        val selectedSeries = when {
            // An item with a seriesId yields a series built from that id, titled with the text
            // before " · ".
            item.seriesId.isNotEmpty() -> AuraCatalog.Item(item.seriesId, item.title.substringBefore(" · "), item.art, "", item.category, "series", 0L)
            else -> items("series").filter { item.title.startsWith(it.title + " · ") }.maxByOrNull { it.title.length } ?: return emptyList()
        }
        val info = details(selectedSeries)
        return withContext(Dispatchers.Default) { sequenceItems(info, selectedSeries) }
    }

    /**
     * Cancels every coroutine in `updateScope`, including shared loads, EPG update jobs and
     * background snapshot writes; launches into the scope after this do not run.
     */
    fun close() {
        updateScope.cancel()
    }

    /**
     * Cancellation reaches the catch in `updateFullEpg`, which replaces this message with its own;
     * the recent-channel update only resets the flag.
     */
    fun stopEpgUpdate() {
        epgUpdateMessage = "Deteniendo actualización…"
        epgUpdateJob?.cancel()
    }

    /**
     * The map covers every folder, hidden ones included, and is empty until folders are loaded.
     */
    fun cachedCategoryNames(type: String): Map<String, String> =
        cats[type].orEmpty().associate { it.id to it.name }

    /**
     * Returns the visible whole-type list, or an empty list when that type has not been fully
     * loaded.
     */
    fun cached(type: String): List<AuraCatalog.Item> = visible(type, fullCache[type].orEmpty())

    // Falls back to the per-category slices while the full catalog is not loaded yet.
    internal fun cachedForSearch(type: String): List<AuraCatalog.Item> {
        // A loaded non-empty full list wins and comes back already filtered.
        fullCache[type]?.takeIf { it.isNotEmpty() }?.let { return visible(type, it) }
        // Otherwise every stored category slice of the type is merged. These rows are not
        // hidden-filtered here, so callers wrap them in `visible`.
        val sliced = synchronized(cache) { cache.filterKeys { it.startsWith("$type:") }.values.flatten() }
        // At this point `fullCache[type]` is absent or empty, so this returns an empty list.
        if (sliced.isEmpty()) return fullCache[type].orEmpty()
        return (sliced + fullCache[type].orEmpty()).distinctBy { it.id }
    }

    // Only positive numeric ids are returned; anything else yields an empty string.
    internal fun cachedTmdbId(item: AuraCatalog.Item): String =
        detailCache["${item.type}:${item.id}"]?.optJSONObject("info")?.optString("tmdb_id").orEmpty()
            .takeIf { Regex("[1-9][0-9]*").matches(it) }.orEmpty()

    /**
     * Returns the stored set of hidden folder ids for this account and type, or an empty set.
     */
    private fun hiddenFolders(type: String) = refreshPrefs.getStringSet("$refreshKey:folders:$type", emptySet()).orEmpty()

    /**
     * Returns a copy, so callers cannot change the preference-backed set.
     */
    fun hiddenChoices(type: String) = hiddenFolders(type).toSet()

    /**
     * Only types present in the map are rewritten; other types keep their hidden sets.
     */
    fun saveFolders(choices: Map<String, Set<String>>) {
        // edit without commit applies asynchronously, but SharedPreferences updates its in-memory
        // values at once, so the republish below already sees the new sets.
        refreshPrefs.edit {
            choices.forEach { (type, hidden) -> putStringSet("$refreshKey:folders:$type", hidden.toSet()) }
        }
        // Each fully loaded catalog is republished so the new hidden folders apply.
        fullCache.forEach { (type, items) ->
            searchFeed.clear(type)
            // Only whole-type streams are republished here; per-category streams update on their
            // next publish.
            publishCatalog(type, null, CatalogLoadState(items, complete = true))
        }
        // Live and guide counters move because hidden live folders change both the channel list
        // and the guide.
        liveRevision++
        generation++
    }

    /**
     * Returns every folder, hidden ones included. The key is the bare type, so concurrent callers
     * share one load entry.
     */
    suspend fun allFolders(type: String): List<AuraCatalog.Category> = categoryLoads.get(type) { loadCategories(type) }

    /**
     * Removes folders whose id is in the hidden set.
     */
    suspend fun categories(type: String): List<AuraCatalog.Category> {
        val all = allFolders(type)
        val hidden = hiddenFolders(type)
        return all.filterNot { it.id in hidden }
    }

    /**
     * Filters rows whose category id is in the hidden set.
     */
    internal fun visible(type: String, list: List<AuraCatalog.Item>): List<AuraCatalog.Item> {
        val h = hiddenFolders(type)
        // With nothing hidden the same list instance is returned, so identity-keyed memos
        // downstream keep hitting; with hidden folders each call builds a new list.
        return if (h.isEmpty()) list else list.filterNot { it.category in h }
    }

    /**
     * Checks memory first, then locks per type and checks again so only one caller reads disk or
     * the network. Then it tries a disk snapshot and finally the provider, saving what the
     * provider returns.
     */
    private suspend fun loadCategories(type: String): List<AuraCatalog.Category> {
        cats[type]?.let { return it }
        return catalogGates.getOrPut("categories:$type") { Mutex() }.withLock {
            cats[type]?.let { return@withLock it }
            val fetched = withContext(Dispatchers.IO) {
                val fromCache = CatalogSnapshot.readCategories(
                    context.cacheDir, session.service, session.user, session.password, type,
                    System.currentTimeMillis(),
                )
                // A snapshot accepted by readCategories at the current time skips the network.
                if (fromCache != null) return@withContext fromCache
                val list = AuraCatalog.categories(session.request(AuraCatalog.action(type, true)))
                // A failed snapshot write does not fail the load; the fetched list is still
                // returned.
                runCatching {
                    CatalogSnapshot.writeCategories(
                        context.cacheDir, session.service, session.user, session.password, type, list,
                    )
                }
                list
            }
            cats[type] = fetched
            // Live folders are registered with AdultAccess whenever they are first loaded,
            // matching the refresh path.
            if (type == "live") AdultAccess.register(session, fetched)
            fetched
        }
    }

    // Returns null when no full list is cached or its category index is incomplete;
    // the index is rebuilt only when the cached list instance changes.
    private suspend fun cachedCategory(type: String, category: String): List<AuraCatalog.Item>? {
        // Works only from a whole-type list in memory; an absent or empty list yields null, so the
        // caller falls back to loading.
        val rows = fullCache[type] ?: return null
        if (rows.isEmpty()) return null
        val idx = categoryIndexGate.withLock {
            val cached = categoryIndexes[type]
            // The index is rebuilt only when `fullCache` holds a different list instance.
            if (cached != null && cached.rows === rows) {
                cached
            } else {
                val builtDefault = withContext(kotlinx.coroutines.Dispatchers.Default) { cachedCategoryIndex(rows) }
                categoryIndexes[type] = builtDefault
                builtDefault
            }
        }
        // An incomplete index cannot prove a category's contents, so null sends the caller to a
        // real fetch.
        if (!idx.complete) return null
        // With a complete index, a category that has no rows in the full list gets an empty list
        // instead of a fetch.
        return idx.categories[category] ?: emptyList()
    }

    /**
     * Returns visible items of a type or one category. `loadItems` does the loading behind a
     * shared entry per key.
     */
    suspend fun items(type: String, category: String? = null): List<AuraCatalog.Item> {
        // A null category and an empty one share the same key, and both load the whole type.
        val k = "$type:${category.orEmpty()}"
        // Example: items("movies", "") and items("movies") both use key "movies:" and both call
        // loadItems("movies", null).
        return visible(type, itemLoads.get(k) { loadItems(type, category?.ifEmpty { null }) })
    }

    /**
     * The key is the bare type, so concurrent callers share a single assembly of the search
     * catalog.
     */
    internal suspend fun loadForSearch(type: String) {
        searchCatalogLoads.get(type) { loadSearchCatalog(type) }
    }

    // Si el tipo aún no tiene items en memoria, los reúne de todas sus categorías
    // (dos a la vez), los publica y guarda una copia en disco.
    private suspend fun loadSearchCatalog(type: String) {
        // items(type) runs the normal whole-type load first, so category assembly only happens
        // when that load comes back empty. Errors from that load propagate.
        if (items(type).isNotEmpty() || type == "live") return
        val categories = categories(type)
        if (categories.isEmpty()) return

        val merged = LinkedHashMap<String, AuraCatalog.Item>()
        // The semaphore allows two category fetches to run at a time.
        val semaphore = Semaphore(2)
        supervisorScope { LoadSearchCatalogJob(categories, semaphore, merged, this@AuraRepository, type).run(this) }

        if (merged.isNotEmpty()) {
            val result = merged.values.toList()
            // The assembled list becomes the whole-type cache, and its stream is marked complete.
            fullCache[type] = result
            catalogRevision = catalogRevision + 1
            publishCatalog(type, null, CatalogLoadState(result, complete = true))
            // The snapshot write runs in the background on `updateScope`, so it is cancelled by
            // `close`; write errors are ignored.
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
        // Loads every movie folder two at a time, accumulating results. It returns only rows
        // fetched in this pass, while the stream preview also keeps rows that were already shown.
        val movies = "movies"
        val categories = allFolders(movies)
        if (categories.isEmpty()) throw IOException("No hay categorías disponibles.")

        val recovered = LinkedHashMap<String, AuraCatalog.Item>()
        // Rows already on screen seed the preview set, so the preview keeps them instead of
        // starting empty.
        catalogStream(movies).value.rows.forEach { recovered[it.id] = it }
        val loaded = LinkedHashMap<String, AuraCatalog.Item>()
        var pending = false

        // ensureActive and the epoch check run before each wave. A refresh surfaces as a
        // CancellationException, which `loadItems` rethrows unchanged.
        categories.chunked(2).forEach { wave ->
            coroutineContext.ensureActive()
            if (epoch != catalogEpoch) throw CancellationException("Catálogo actualizado")
            val loads = recoverPlusMovieResults(wave, movies)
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
            // A 24-row loading preview is published only while the stream is still empty, so an
            // existing preview is not replaced wave by wave.
            if (recovered.isNotEmpty() && catalogStream(movies).value.rows.isEmpty()) {
                publishCatalog(movies, null, CatalogLoadState(recovered.values.take(24), loading = true))
            }
        }

        // When any folder failed, everything recovered is shown and an IOException is thrown. The
        // outer catch in `loadItems` then keeps these rows and adds the error message.
        if (pending) {
            publishCatalog(movies, null, CatalogLoadState(recovered.values.toList(), loading = true))
            throw IOException("Algunas categorías siguen pendientes.")
        }
        loaded.values.toList()
    }

    /**
     * Memory comes first, then a per-key lock with a second memory check. Categories are sliced
     * from a complete full-list index when possible. Otherwise the load reads a fresh snapshot,
     * then a stale one, then the network with partial progress; the service-0 movie root has its
     * own recovery. Results are published as they arrive and cached unless a refresh happened
     * meanwhile.
     */
    suspend fun loadItems(type: String, category: String?): List<AuraCatalog.Item> {
        val key = "$type:${category.orEmpty()}"
        // A null category reads `fullCache[type]`; otherwise it reads `cache[key]`.
        loadItemsMemory(category, this, type, key)?.let {
            publishCatalog(type, category, CatalogLoadState(rows = it, complete = true))
            return it
        }
        // The second memory check below catches a load that finished while this caller waited for
        // the lock.
        val gate = catalogGates.getOrPut(key) { Mutex() }
        return gate.withLock {
            loadItemsMemory(category, this, type, key)?.let {
                publishCatalog(type, category, CatalogLoadState(rows = it, complete = true))
                return it
            }
            // Captured once; every publish and cache write below compares against it.
            val epoch = catalogEpoch
            // Set when rows came from a fresh disk snapshot, which skips writing the same rows
            // back.
            val disk = BooleanArray(1)
            var items = category?.let { cachedCategory(type, it) }
            val startedAt = System.nanoTime()
            if (items == null) items = try { withContext(Dispatchers.IO) {
            // The service-0 whole movie catalog gets a capped 24-row preview and a separate
            // recovery path.
            val movieRoot = session.service == 0 && type == "movies" && category == null
            val now = System.currentTimeMillis()
            // Drops the update if the epoch changed. For the movie root it publishes only while
            // the stream shows fewer than 24 rows and the new rows are more. Example: with 10 rows
            // shown, 30 partial rows publish the first 24; later partials are ignored.
            fun showPartial(rows: List<AuraCatalog.Item>, stale: Boolean) {
                if (epoch != catalogEpoch) return
                val protected = if (movieRoot) {
                    val current = catalogStream(type).value.rows.size
                    if (current >= 24 || rows.size <= current) return
                    rows.take(24)
                } else rows
                publishCatalog(type, category, CatalogLoadState(rows = protected, loading = true, stale = stale))
            }
            if (category == null) {
                // Fresh snapshots apply only to whole-type loads; the callback shows partial rows
                // while the snapshot is read.
                val fresh = CatalogSnapshot.read(context.cacheDir, session.service, session.user, session.password, type, now) {
                    showPartial(it, false)
                }
                // An empty fresh snapshot is accepted except for the movie root, which goes on to
                // the network.
                if (fresh != null && (fresh.isNotEmpty() || !movieRoot)) {
                    disk[0] = true
                    return@withContext fresh
                }
            }
            // Stale snapshot rows are shown as stale while the network fetch runs.
            val oldRows = if (category == null) {
                CatalogSnapshot.stale(context.cacheDir, session.service, session.user, session.password, type, now) {
                    showPartial(it, true)
                }.orEmpty()
            } else {
                emptyList()
            }
            // With no stale rows, the movie root keeps whatever its stream already shows as the
            // base preview.
            val baseRows = if (movieRoot && oldRows.isEmpty()) {
                catalogStream(type).value.rows
            } else {
                oldRows
            }
            // This loading state is published before the network call so the screen shows stale or
            // base rows at once.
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
                // Partial rows that arrive after a refresh are skipped.
                if (epoch != catalogEpoch) return@catalog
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
                // Errors are swallowed only for the service-0 movie root, where null leads to
                // recovery; any other load rethrows.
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
                // Keeps the rows the stream already shows, turns loading off and adds the error
                // text and elapsed time before rethrowing.
                publishCatalog(type, category, catalogStream(type, category).value.copy(loading = false, error = "No se pudo completar el catálogo. Se conservan los títulos disponibles.", elapsedMs = (System.nanoTime() - startedAt) / 1_000_000))
                throw error
            }
            // After a refresh the rows are returned to this caller but not published or cached.
            if (epoch != catalogEpoch) return@withLock items
            publishCatalog(type, category, CatalogLoadState(rows = items, complete = true, elapsedMs = (System.nanoTime() - startedAt) / 1_000_000))
            // The epoch is checked again after publishing, since a refresh may have run while the
            // publish happened.
            if (epoch != catalogEpoch) return@withLock items
            if (category == null) {
                // Only whole-type results replace `fullCache` and bump the revisions; live loads
                // also bump `liveRevision`.
                fullCache[type] = items
                catalogRevision += 1
                if (type == "live") liveRevision += 1
                // Rows that did not come from disk are written back as a best-effort snapshot.
                if (!disk[0]) updateScope.launch(Dispatchers.IO) {
                    catalogDiskGate.withLock {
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

    /**
     * Returns details enriched with TMDB metadata and a trailer; a redirected item resolves to its
     * target first.
     */
    suspend fun presentation(item: AuraCatalog.Item): JSONObject {
        val target = TitleMetadataPolicy.target(item) ?: return JSONObject()
        // The target of a redirected item is looked up again, and the cache key then uses the
        // target's type and id.
        if (target !== item) return presentation(target)
        val key = "${item.type}:${item.id}"
        presentationCache[key]?.let { return it }
        return presentationLoads.get(key) {
            val loaded = details(item)
            // Rechecked after the detail load because another load may have finished enrichment
            // meanwhile.
            presentationCache[key]?.let { return@get it }
            val loadedInfo = loaded.optJSONObject("info")
            // Details already enriched from TMDB (and, for series, logo-checked) skip enrichment.
            val alreadyEnriched = loadedInfo?.optString("_metadata_source") == "TMDB" &&
                (item.type != "series" || loadedInfo.optBoolean("_series_logo_checked"))
            val merged = if (alreadyEnriched) loaded else TmdbMetadata.enrich(item, loaded)
            val enriched = TmdbMetadata.withTrailer(item, merged)
            val info = enriched.optJSONObject("info")
            // Done once trailers were checked, or when TMDB is not configured and no more can be
            // added.
            val complete = info?.optBoolean("_trailers_checked") == true || !TmdbMetadata.configured()
            // Only finished results are memoised in `presentationCache`, so unfinished ones are
            // enriched again on the next call.
            if (complete) {
                if (presentationCache.size >= 20) presentationCache.keys.firstOrNull()?.let(presentationCache::remove)
                presentationCache[key] = enriched
            }
            // `detailCache` always receives the enriched JSON, finished or not.
            detailCache[key] = enriched
            withContext(Dispatchers.IO) {
                // The snapshot records whether enrichment finished, which lets `loadDetails`
                // restore a finished result directly.
                runCatching { MetadataSnapshot.write(context.cacheDir, metadataScope, item.type, item.id, enriched, complete) }
            }
            enriched
        }
    }
    /**
     * Keyed by the redirect target, so an item and its target share one load.
     */
    suspend fun details(item: AuraCatalog.Item): JSONObject {
        val target = TitleMetadataPolicy.target(item) ?: return JSONObject()
        val key = "${target.type}:${target.id}"
        return detailLoads.get(key) { loadDetails(target) }
    }
    /**
     * Checks memory first, then a disk snapshot, then the provider's info action, and caches the
     * result.
     */
    private suspend fun loadDetails(item: AuraCatalog.Item): JSONObject {
        val key = "${item.type}:${item.id}"
        detailCache[key]?.let { return it }
        val snapshot = withContext(Dispatchers.IO) {
            MetadataSnapshot.read(context.cacheDir, metadataScope, item.type, item.id, System.currentTimeMillis())
        }
        // The snapshot's "data" object is used when present; otherwise the provider is asked.
        val cached = snapshot?.optJSONObject("data")
        val info = cached ?: withContext(Dispatchers.IO) {
            // Series use get_series_info with series_id; every other type uses get_vod_info with
            // vod_id.
            val action = if (item.type == "series") "get_series_info" else "get_vod_info"
            val idName = if (item.type == "series") "series_id" else "vod_id"
            JSONObject(session.request(action, idName, item.id))
        }
        // This trim removes whichever key iterates first, as in `presentation`.
        if (detailCache.size >= 20) detailCache.keys.firstOrNull()?.let(detailCache::remove)
        detailCache[key] = info
        // A complete snapshot is promoted straight to `presentationCache` when it would pass
        // `presentation`'s own checks, so no enrichment runs again.
        if (snapshot?.optBoolean("complete") == true) {
            val metadata = info.optJSONObject("info")
            val ready = item.type != "series" || metadata?.optBoolean("_series_logo_checked") == true
            if (ready && (!TmdbMetadata.configured() || metadata?.optString("_metadata_source") == "TMDB")) presentationCache[key] = info
        }
        // Raw provider data is saved as unfinished only when no snapshot existed; an existing
        // snapshot is not rewritten here.
        if (snapshot == null) withContext(Dispatchers.IO) { runCatching { MetadataSnapshot.write(context.cacheDir, metadataScope, item.type, item.id, info, false) } }
        return info
    }
    private companion object {
        /**
         * Upper bound on remembered sort results in `sortedCatalogs`.
         */
        private const val MAX_SORTED_CATALOGS = 6
        /**
         * The parameters hold category, repository, type and key: a null category reads the
         * whole-type list, and any other reads the slice under the key.
         */
        fun loadItemsMemory(scopeKey: String?, repository: AuraRepository, fullKey: String, cacheKey: String): List<AuraCatalog.Item>? =
            if (scopeKey == null) {
                repository.fullCache[fullKey]
            } else {
                synchronized(repository.cache) { repository.cache[cacheKey] }
            }
    }

    // Cached guide rows per channel id, paired with the time they were stored.
    internal val epgCache: MutableMap<String, Pair<Long, List<JSONObject>>> = ConcurrentHashMap()

    /**
     * Maps each cached channel to its current programme hint at `now`, given in seconds; channels
     * with a blank hint are dropped.
     */
    internal fun cachedProgrammeHints(now: Long): Map<String, String> = epgCache.mapValues { (_, entry) ->
        ChannelProgrammeHints.current(entry.second, now)
    }.filterValues { it.isNotBlank() }

    /**
     * Returns the live folder name for the item, or an empty string until live folders are loaded.
     */
    fun epgCategory(item: AuraCatalog.Item): String =
        cats["live"]?.firstOrNull { it.id == item.category }?.name.orEmpty()

    // Guide (EPG): the sources, the per-channel guide and the updates.
    val external = ExternalEpg(context, session)
    /**
     * Researched guide rows, consulted only when external and approximate guides are both enabled
     * and the channel has no manual assignment.
     */
    private val research = ResearchEpg(context, session.service)
    /**
     * Shared guide store: `withSharedEpg` publishes own rows to it and reads related rows from it.
     */
    private val sharedGuide = SharedEpg(context, session.service)
    /**
     * Provider XML guide, tried in `epg` when the provider's own API returns nothing upcoming.
     */
    private val providerXml = ProviderXmlEpg(context, session)
    /**
     * Per-channel guide archive; `epg` saves merged rows to it and `savedEpg` reads them for
     * offline display.
     */
    internal val archive = EpgArchive(context, session)

    /**
     * Returns null when the channel has nothing cached, and the cached rows filtered by current
     * settings otherwise.
     */
    fun cachedEpg(item: AuraCatalog.Item): List<JSONObject>? =
        visibleEpg(item, epgCache[item.id]?.second)

    // Drops rows the current settings do not allow: approximate rows, rows from sources other
    // than the provider while external EPG is off, and shared rows while sharing is off.
    private fun allowedHistory(rows: List<JSONObject>): List<JSONObject> = rows.filter { row ->
        if (!external.approximateEnabled() && row.optBoolean("_approximate")) return@filter false
        // With external guides off, only rows with a blank source or a source starting with
        // "Proveedor" remain.
        if (!external.enabled()) {
            val source = row.optString("_source")
            if (source.isNotBlank() && !source.startsWith("Proveedor")) return@filter false
        }
        // Shared rows are dropped whenever sharing is off.
        !(SharedEpgPolicy.isShared(row) && !sharedGuide.enabled())
    }

    /**
     * Reports whether guide rows shared between channels are enabled.
     */
    fun sharedEpgEnabled() = sharedGuide.enabled()
    /**
     * Changing the toggle clears cached guides, since cached rows may have been merged under the
     * old setting.
     */
    fun setSharedEpg(enabled: Boolean) {
        sharedGuide.enable(enabled)
        invalidateEpg()
    }

    /**
     * Sharing needs the shared, external and approximate toggles all on, and no manual guide
     * assignment for the channel.
     */
    private fun shareAllowed(item: AuraCatalog.Item) =
        sharedGuide.enabled() && external.enabled() && external.approximateEnabled() && external.assignment(item).isBlank()

    /**
     * A null input comes back as null. Shared rows also need sharing allowed for this channel.
     */
    fun visibleEpg(item: AuraCatalog.Item, rows: List<JSONObject>?): List<JSONObject>? {
        return allowedHistory(rows ?: return rows).filter { !SharedEpgPolicy.isShared(it) || shareAllowed(item) }
    }

    /**
     * Chooses own history between provider rows and user rows, pools the shared rows of both, and
     * merges them under this channel's sharing rule.
     */
    fun combineEpg(item: AuraCatalog.Item, provider: List<JSONObject>?, users: List<JSONObject>?): List<JSONObject> {
        val trustedProvider = visibleEpg(item, provider).orEmpty()
        val based = visibleEpg(item, users).orEmpty()
        val now = System.currentTimeMillis() / 1000
        val ownHistory = EpgHistory.choose(
            trustedProvider.filter { !SharedEpgPolicy.isShared(it) },
            based.filter { !SharedEpgPolicy.isShared(it) },
            now,
        )
        val related = (trustedProvider + based).filter { SharedEpgPolicy.isShared(it) }
        return SharedEpgPolicy.merge(ownHistory, related, session.service, shareAllowed(item))
    }

    /**
     * Publishes own rows to the shared guide before reading related rows, and falls back to shared
     * rows already in `raw` when the store has none. A blank key, or sharing not allowed, returns
     * own rows only.
     */
    private fun withSharedEpg(item: AuraCatalog.Item, raw: List<JSONObject>, now: Long): List<JSONObject> {
        val trusted = allowedHistory(raw)
        val ownHistory = trusted.filter { !SharedEpgPolicy.isShared(it) }
        if (!shareAllowed(item)) return ownHistory
        val category = epgCategory(item)
        val key = SharedEpgPolicy.key(item, category)
        if (key.isBlank()) return ownHistory
        sharedGuide.publish(item, category, ownHistory, now)
        val related = sharedGuide.rows(item, category, now).ifEmpty {
            trusted.filter { SharedEpgPolicy.isShared(it) }
        }
        return SharedEpgPolicy.merge(ownHistory, related, session.service, true)
    }

    /**
     * Builds a guide without network calls from memory, the archive and researched rows; an
     * assignment of "off" gives an empty guide.
     */
    suspend fun savedEpg(item: AuraCatalog.Item): List<JSONObject> = withContext(Dispatchers.IO) {
        val assignedSource = external.assignment(item)
        if (assignedSource == "off") return@withContext emptyList()
        val local = allowedHistory((archive.load(item, assignedSource)))
        val now = System.currentTimeMillis() / 1000
        val cached = EpgHistory.choose(
            allowedHistory(epgCache[item.id]?.second.orEmpty()).filter { !SharedEpgPolicy.isShared(it) },
            local.filter { !SharedEpgPolicy.isShared(it) },
            now,
        )
        // Research is used only for unassigned channels with external and approximate guides
        // enabled.
        val research = if (assignedSource.isBlank() && external.enabled() && external.approximateEnabled()) {
            this@AuraRepository.research.rows(item)
        } else emptyList()
        withSharedEpg(item, EpgHistory.choose(cached, research, now) + local.filter { SharedEpgPolicy.isShared(it) }, now)
    }

    /**
     * At most three guide loads in `epg` get past the cache checks at a time.
     */
    private val epgGate = Semaphore(3)

    /**
     * Serves cached rows under a minute old; otherwise fetches provider rows and picks a source by
     * manual assignment, upcoming provider rows, provider XML or external fallbacks. The result is
     * merged with history, archived and cached.
     */
    suspend fun epg(item: AuraCatalog.Item): List<JSONObject> {
        val id = item.id
        // Rows cached less than a minute ago are reused without taking the gate.
        epgCache[id]?.let { cached ->
            if (System.currentTimeMillis() - cached.first < 60000L) {
                return withContext(Dispatchers.IO) {
                    withSharedEpg(item, cached.second, System.currentTimeMillis() / 1000)
                }
            }
        }
        // The permit is released in the finally block on every exit path, including the early
        // returns inside.
        epgGate.acquire()
        try {
            // Another caller may have filled the cache while this one waited.
            epgCache[id]?.let { cached ->
                if (System.currentTimeMillis() - cached.first < 60000L) {
                    return withContext(Dispatchers.IO) {
                        withSharedEpg(item, cached.second, System.currentTimeMillis() / 1000)
                    }
                }
            }
            val now = System.currentTimeMillis() / 1000
            var rows: List<JSONObject> = emptyList()
            // Tries the full table first and then the short guide. The last non-empty parse is
            // kept, and the loop stops once any row ends after now; an error on one action just
            // moves on to the next.
            for (action in listOf("get_simple_data_table", "get_short_epg")) {
                try {
                    val body = session.request(action, "stream_id", id)
                    val array = AuraEpg.rows(JSONObject(body))
                    val parsed = (0 until array.length())
                        .mapNotNull { array.optJSONObject(it) }
                        .filter { EpgLabels.usable(it) }
                    if (parsed.isNotEmpty()) rows = parsed
                    if (rows.any { it.optLong("stop_timestamp", it.optLong("end_timestamp")) > now }) break
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }

            // Approximate curated matches are ignored while approximate guides are disabled.
            val match = curated.resolve(item)?.takeUnless {
                it.optString("confidence") == "approximate" && !external.approximateEnabled()
            }
            val manual = external.assignment(item)
            // A manual assignment other than "off" uses the external rows, falling back to
            // provider rows when those are empty.
            val result: List<JSONObject> = if (manual.isNotBlank() && manual != "off") {
                external.rows(item).filter { EpgLabels.usable(it) }.ifEmpty { rows }
            } else if (rows.any { it.optLong("stop_timestamp", it.optLong("end_timestamp")) > now }) {
                rows
            } else {
                // Provider XML is keyed by a curated provider match, or by the channel's own
                // epgId.
                val providerId = if (match?.optString("kind") == "provider") match.optString("id") else item.epgId
                val provider = providerXml.rows(providerId, item.title).filter { EpgLabels.usable(it) }
                if (EpgFallbackPolicy.hasUpcoming(provider, now)) {
                    provider
                } else {
                    // The external id comes from an external match, else the folder backup. The
                    // backup is tried second only when the first source has nothing upcoming.
                    val backup = EpgFallbackPolicy.backup(match, item.category)
                    val externalId = if (match?.optString("kind") == "external") match.optString("id") else backup
                    var fallback = external.rows(item, externalId).filter { EpgLabels.usable(it) }
                    if (!EpgFallbackPolicy.hasUpcoming(fallback, now) && backup.isNotBlank() && backup != externalId) {
                        val second = external.rows(item, backup).filter { EpgLabels.usable(it) }
                        if (EpgFallbackPolicy.hasUpcoming(second, now)) fallback = second
                    }
                    // Rows from an approximate match are labelled approximate, unless a manual
                    // assignment exists.
                    if (match?.optString("confidence") == "approximate" && externalId.isNotEmpty() && manual.isBlank()) {
                        fallback = EpgLabels.approximate(fallback, externalId)
                    }
                    // Empty fallbacks give way to provider XML rows, and then to the raw provider
                    // rows.
                    fallback.ifEmpty { provider.ifEmpty { rows } }
                }
            }

            // With "off" the chosen rows are returned directly, without archive, research or
            // sharing.
            val list: List<JSONObject> = if (manual == "off") {
                result
            } else {
                withContext(Dispatchers.IO) {
                    val archived = allowedHistory(archive.load(item, manual))
                    val cachedRows = allowedHistory(epgCache[id]?.second ?: emptyList())
                        .filter { !SharedEpgPolicy.isShared(it) }
                    val history = EpgHistory.choose(cachedRows, archived.filter { !SharedEpgPolicy.isShared(it) }, now)
                    // Research is skipped when an assignment exists, a toggle is off, or the
                    // chosen rows already have something upcoming.
                    val researched: List<JSONObject> = if (manual.isNotBlank()
                        || !external.enabled()
                        || !external.approximateEnabled()
                        || EpgFallbackPolicy.hasUpcoming(result, now)
                    ) {
                        emptyList()
                    } else {
                        research.rows(item)
                    }
                    // The chosen rows are first combined with research, then with cached and
                    // archived history.
                    val merged = EpgHistory.choose(EpgHistory.choose(result, researched, now), history, now)
                    val finalRows = withSharedEpg(item, merged + archived.filter { SharedEpgPolicy.isShared(it) }, now)
                    // Final rows, shared ones included, are archived under the current assignment.
                    archive.save(item, finalRows, manual)
                    finalRows
                }
            }
            // Past 60 channels the whole cache is cleared rather than trimming one entry.
            if (epgCache.size > 60) {
                epgCache.clear()
            }
            // The stamp is in millis, matching the one-minute checks above.
            epgCache[id] = System.currentTimeMillis() to list
            return list
        } finally {
            epgGate.release()
        }
    }

    /**
     * Downloads the complete external guide in the background and reports progress through
     * `epgUpdateMessage`.
     */
    fun updateFullEpg() {
        if (epgUpdating) return
        epgUpdating = true
        epgUpdateMessage = "Iniciando descarga completa…"
        epgUpdateJob = updateScope.launch {
            try {
                // `generation` is bumped only after the download finishes, so guides redraw once
                // with the new data.
                external.guide(true) { message -> epgUpdateMessage = message }
                generation++
                epgUpdateMessage = external.message
            } catch (e: CancellationException) {
                epgUpdateMessage = "Actualización detenida. Se conservaron las guías disponibles."
                throw e
            } catch (e: Exception) {
                // Ordinary failures are absorbed here with a message; cancellation is rethrown
                // after setting its message.
                epgUpdateMessage = "No se pudo completar. Se conservaron las guías disponibles."
            } finally {
                epgUpdating = false
            }
        }
    }

    /**
     * Refreshes guides for the requested channels and up to 16 cached live channels; an empty plan
     * only sets a hint message.
     */
    fun updateRecentEpg(requested: List<AuraCatalog.Item>) {
        if (epgUpdating) return
        val selected = EpgRefreshPlan.select(requested, cached("live").take(16))
        if (selected.isEmpty()) {
            epgUpdateMessage = "La guía se cargará al abrir un canal. No necesitas descargar todas las guías."
            return
        }
        epgUpdating = true
        epgUpdateMessage = "Updating 0/${selected.size} channels…"
        epgUpdateJob = updateScope.launch {
            try {
                // This calls the package-level `updateRecentEpg` through its import alias, because
                // an unqualified call would resolve to this member.
                refreshRecentEpg(selected)
                generation++
            } finally {
                epgUpdating = false
            }
        }
    }
    /**
     * Backing state flows below are private and exposed read-only; the load state starts marked
     * stale.
     */
    private val deferredMutex = Mutex()
    private val _catalogRows = MutableStateFlow<List<AuraCatalog.Item>>(emptyList())
    val catalogRows: StateFlow<List<AuraCatalog.Item>> = _catalogRows
    private val _catalogLoad = MutableStateFlow(CatalogLoadState(stale = true))
    val catalogLoad: StateFlow<CatalogLoadState> = _catalogLoad
    private val _catalogCats = MutableStateFlow<Map<String, List<AuraCatalog.Item>>>(emptyMap())
    val catalogCats: StateFlow<Map<String, List<AuraCatalog.Item>>> = _catalogCats
    private val _eventItems = MutableStateFlow<List<AuraCatalog.Item>>(emptyList())
    val eventItems: StateFlow<List<AuraCatalog.Item>> = _eventItems
    private val _eventFolders = MutableStateFlow<Map<String, String>>(emptyMap())
    val eventFolders: StateFlow<Map<String, String>> = _eventFolders

    // Rethrows any throwable without declaring it (sneaky throw).
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(value: Throwable): Nothing = throw value as T

    /**
     * Snapshot of one catalog stream. `loading` means more rows may follow, `complete` marks a
     * whole result, `stale` marks rows from an expired snapshot, `error` is non-empty after a
     * failure, and `elapsedMs` counts from the start of the load.
     */
    data class CatalogLoadState(
        val rows: List<AuraCatalog.Item> = emptyList(),
        val loading: Boolean = false,
        val complete: Boolean = false,
        val stale: Boolean = false,
        val error: String = "",
        val elapsedMs: Long = 0L,
    )

    /**
     * Category slices built over one full list; `rows` is the identity key, and `complete` false
     * makes `cachedCategory` fall back to a fetch.
     */
    internal data class CategoryIndex(
        val rows: List<AuraCatalog.Item>,
        val categories: Map<String, List<AuraCatalog.Item>>,
        val complete: Boolean,
    )

    /**
     * Memo record for `eventSignals`: rows are compared by identity and folder names by equality.
     */
    private data class Events(
        val rows: List<AuraCatalog.Item>,
        val folders: Map<String, String>,
        val index: EventSearch.Index,
    )

    /**
     * Memo record for `mergedAvailable`, valid only while `rows` is the current full live list
     * instance.
     */
    internal data class LiveIndex(
        val rows: List<AuraCatalog.Item>,
        val byCategory: Map<String, List<AuraCatalog.Item>>,
        val complete: Boolean,
    )

    /**
     * Memo record for `indexedSignals`, matched the same way as the events memo.
     */
    private data class Signals(
        val rows: List<AuraCatalog.Item>,
        val folders: Map<String, String>,
        val index: SignalIndex,
    )

    /**
     * One sort result, keyed by the identity of its input list and the sort mode.
     */
    private data class SortedCatalog(
        val rows: List<AuraCatalog.Item>,
        val alpha: Boolean,
        val result: List<AuraCatalog.Item>,
    )
}
