/*
 * Stores confirmed backup-channel routes per source account and channel in private shared
 * preferences, and loads the target account's live catalog, category names and search index needed
 * to set up or follow those routes. save writes a route with guards for both channels, route reads
 * it back only if SmartSwitchPolicy.valid accepts it, and remove deletes it; every save or remove
 * bumps revision. prepare chains these steps: read the route, resolve the target session, confirm
 * the account still matches, fetch its live channels and pick the matching channel. Category and
 * candidate lookups are held in memory for five minutes per credential set, and the search index
 * is rebuilt only when its inputs change.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SmartSwitchStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("aura_smart_switch_v1", Context.MODE_PRIVATE)
    /**
     * Bumped after each save and remove; route reads it so Compose readers of routes recompose
     * when any route changes.
     */
    var revision by mutableIntStateOf(0)
        private set
    /**
     * Keyed by service, user and password; each value pairs the fetch time in milliseconds with
     * the fetched data.
     */
    private val categoryCache = ConcurrentHashMap<String, Pair<Long, Map<String, String>>>()
    private val candidateCache = ConcurrentHashMap<String, Pair<Long, List<AuraCatalog.Item>>>()
    /**
     * Serializes index calls so searchCache is only read and replaced under this lock.
     */
    private val searchGate = Mutex()
    private var searchCache: SearchCache? = null
    suspend fun index(
        rows: List<AuraCatalog.Item>,
        exclude: String,
        categories: Map<String, String>,
        country: String
    ): ChannelSearchIndex = searchGate.withLock {
        // Rows are compared by reference, so a freshly fetched list with equal content still
        // triggers a rebuild, while exclude, country and categories use value equality.
        val cache = searchCache
        if (
            cache != null &&
            cache.rows === rows &&
            cache.exclude == exclude &&
            cache.country == country &&
            cache.categories == categories
        ) {
            return@withLock cache.index
        }
        withContext(Dispatchers.Default) {
            ChannelSearchIndex(
                rows,
                exclude,
                categories,
                country
            ).also {
                // If the caller was cancelled during the build, this throws before the result is
                // cached.
                currentCoroutineContext().ensureActive()
                searchCache = SearchCache(rows, exclude, country, categories, it)
            }
        }
    }
    /**
     * Shared by route, remove and save, so a route is found only under the same account and source
     * channel id it was saved with.
     */
    private fun key(session: AuraSession, item: AuraCatalog.Item) =
        SmartSwitchPolicy.account(session.service, session.user) + ":" + item.id
    fun route(session: AuraSession, item: AuraCatalog.Item): JSONObject? = try {
        // Read so that Compose observers recompose when routes change
        revision
        // Any parse failure or a route that SmartSwitchPolicy.valid rejects ends as null, the same
        // as having no route.
        JSONObject(prefs.getString(key(session, item), "")!!).takeIf {
            SmartSwitchPolicy.valid(it, session.service, session.user, item)
        }
    } catch (e: Exception) {
        null
    }
    fun remove(session: AuraSession, item: AuraCatalog.Item) {
        prefs.edit().remove(key(session, item)).apply()
        revision++
    }
    fun save(
        source: AuraSession,
        item: AuraCatalog.Item,
        target: AuraSession,
        other: AuraCatalog.Item
    ) {
        require(item.type == "live" && other.type == "live")
        // Fails only when service, user and channel id all match, so a channel cannot be its own
        // backup.
        require(
            source.service != target.service ||
                source.user != target.user ||
                item.id != other.id
        )
        val body = JSONObject()
            .put("confirmed", true)
            .put("confirmed_at", System.currentTimeMillis())
            .put("source_account", SmartSwitchPolicy.account(source.service, source.user))
            .put("source_id", item.id)
            .put("source_guard", SmartSwitchPolicy.guard(item))
            .put("target_service", target.service)
            .put("target_account", SmartSwitchPolicy.account(target.service, target.user))
            .put("target_id", other.id)
            .put("target_guard", SmartSwitchPolicy.guard(other))
            .put("target_name", other.title)
        // commit writes synchronously, so a failed write throws IllegalStateException here and
        // revision is not bumped.
        check(prefs.edit().putString(key(source, item), body.toString()).commit()) {
            "No se pudo guardar el respaldo."
        }
        revision++
    }
    suspend fun session(source: AuraSession, service: Int, secure: SecureLogin): AuraSession =
        withContext(Dispatchers.IO) {
            // The same service reuses the source session without touching secure storage.
            if (service == source.service) return@withContext source
            val login = secure.read(service) ?: error("Agrega y guarda los accesos de la otra lista primero.")
            AuraSession(service, login.optString("user"), login.optString("password"))
        }
    suspend fun channels(session: AuraSession): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        AuraCatalog.validateAccount(session.request())
        AuraApiClient.catalog(session.service, session.user, session.password, "live", null)
    }
    suspend fun categoryNames(session: AuraSession): Map<String, String> = withContext(Dispatchers.IO) {
        // The password is part of the key, so changed credentials never hit an older entry.
        val key = "${session.service}:${session.user}:${session.password}"
        // 300_000 ms is five minutes: an entry stored at time 1,000,000 is served while the clock
        // is below 1,300,000.
        categoryCache[key]?.takeIf { System.currentTimeMillis() - it.first < 300_000 }?.let {
            return@withContext it.second
        }
        AuraCatalog.categories(session.request("get_live_categories")).associate { it.id to it.name }.also {
            // Once two entries exist the whole map is cleared before inserting, so it normally
            // holds one or two accounts.
            if (categoryCache.size >= 2) categoryCache.clear()
            categoryCache[key] = System.currentTimeMillis() to it
        }
    }
    suspend fun candidates(session: AuraSession): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        val key = "${session.service}:${session.user}:${session.password}"
        candidateCache[key]?.takeIf { System.currentTimeMillis() - it.first < 300_000 }?.let {
            return@withContext it.second
        }
        // The account is checked even when a disk snapshot is then used.
        AuraCatalog.validateAccount(session.request())
        val snapshot = CatalogSnapshot.read(
            context.cacheDir, session.service, session.user, session.password,
            "live", System.currentTimeMillis()
        )
        // A stored snapshot is used if read returns one; otherwise the catalog is fetched and
        // written back to disk.
        val rows = snapshot ?: AuraApiClient.catalog(
            session.service,
            session.user,
            session.password,
            "live",
            null
        ).also {
            try {
                CatalogSnapshot.write(
                    context.cacheDir,
                    session.service,
                    session.user,
                    session.password,
                    "live",
                    it
                )
            } catch (e: Exception) {
                // A failed snapshot write only loses the disk cache
            }
        }
        if (candidateCache.size >= 2) candidateCache.clear()
        candidateCache[key] = System.currentTimeMillis() to rows
        rows
    }
    suspend fun prepare(
        source: AuraSession,
        item: AuraCatalog.Item,
        secure: SecureLogin,
        cross: Boolean
    ): SmartTarget {
        val route = route(source, item) ?: error("No hay un respaldo confirmado para este canal.")
        val targetService = route.getInt("target_service")
        check(cross || targetService == source.service) {
            "El respaldo en otra lista está desactivado."
        }
        val target = session(source, targetService, secure)
        check(SmartSwitchPolicy.account(targetService, target.user) == route.getString("target_account")) {
            "La cuenta de respaldo cambió. Vuelve a verificarla."
        }
        // Uses channels rather than candidates, so the match runs on a catalog fetched without
        // candidateCache or the disk snapshot.
        val rows = channels(target)
        // The first item SmartSwitchPolicy.target accepts wins; no match means the stored route no
        // longer fits.
        val candidate = rows.firstOrNull {
            SmartSwitchPolicy.target(route, targetService, target.user, it)
        } ?: error("La señal de respaldo cambió. Vuelve a verificarla.")
        return SmartTarget(target, candidate, rows)
    }

    /**
     * Holds the inputs of the last built index so index can tell whether it can reuse it.
     */
    private data class SearchCache(
        val rows: List<AuraCatalog.Item>,
        val exclude: String,
        val country: String,
        val categories: Map<String, String>,
        val index: ChannelSearchIndex
    )
}
