/*
 * Keeps each account's and profile's viewer state in SharedPreferences: favorites, history with
 * playback positions, recent items, watched flags, pending titles and playback options. Every key
 * starts with a hash of the session's service and user, and non-default profiles add their own
 * segment. Row arrays are cached per kind along with their decoded lists and type:id indexes;
 * storeRows and selectProfile reset those caches. Each change bumps the Compose state revision,
 * and readers touch revision first so composables that call them recompose after a change.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AuraLibrary(context: Context, session: AuraSession) {
    private val prefs = context.getSharedPreferences("aura_library_v1", Context.MODE_PRIVATE)
    /**
     * A 64-character lowercase hex SHA-256 of "service:user", so two accounts on one device never
     * share keys.
     */
    private val accountScope = MessageDigest.getInstance("SHA-256")
        .digest("${session.service}:${session.user}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * Read under the account scope rather than the profile scope, so the choice persists across
     * profile switches.
     */
    var profileId by mutableStateOf(prefs.getString("$accountScope:active_profile", "default") ?: "default")
        private set
    /**
     * The default profile uses the bare account scope; any other profile adds ":profile:<id>".
     */
    private val scope get() = if (profileId == "default") accountScope else "$accountScope:profile:$profileId"
    var revision by mutableIntStateOf(0)
        private set
    /**
     * These three caches hold data only for the current scope, which is why selectProfile clears
     * them all.
     */
    private val jsonCache = LinkedHashMap<String, JSONArray>()
    private val decodedCache = LinkedHashMap<String, List<AuraCatalog.Item>>()
    private val rowIndexes = LinkedHashMap<String, Map<String, JSONObject>>()
    /**
     * Replaces the cached array and drops the decoded list and index for this kind, so list and
     * indexed rebuild from the new rows on their next call.
     */
    private fun storeRows(kind: String, next: JSONArray) {
        prefs.edit().putString("$scope:$kind", next.toString()).apply()
        jsonCache[kind] = next
        decodedCache.remove(kind)
        rowIndexes.remove(kind)
        revision++
    }

    /**
     * The default entry is always first; if the stored JSON is corrupt, only the default is
     * returned.
     */
    fun profiles() = run {
        revision
        val saved = runCatching { JSONArray(prefs.getString("$accountScope:profiles", "[]")) }
            .getOrDefault(JSONArray())
        listOf("default" to "Principal") + (0 until saved.length()).mapNotNull { index ->
            saved.optJSONObject(index)?.let { it.optString("id") to it.optString("name") }
        }
    }
    /**
     * The limit of 6 includes the default, so at most five saved profiles exist; the array is
     * rebuilt from profiles() without the default entry before the new id is appended.
     */
    fun addProfile(name: String) {
        val cleanName = name.trim().take(24)
        if (cleanName.isBlank() || profiles().size >= 6) return
        val saved = JSONArray()
        profiles().drop(1).forEach { saved.put(JSONObject().put("id", it.first).put("name", it.second)) }
        saved.put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", cleanName))
        prefs.edit().putString("$accountScope:profiles", saved.toString()).apply()
        revision++
    }
    /**
     * An unknown id does nothing; a known one changes scope, so every cached row set is discarded.
     */
    fun selectProfile(id: String) {
        profiles().firstOrNull { it.first == id }?.let {
            profileId = id
            prefs.edit().putString("$accountScope:active_profile", id).apply()
            jsonCache.clear()
            decodedCache.clear()
            rowIndexes.clear()
            revision++
        }
    }
    fun option(key: String, fallback: String = "") = revision.let { prefs.getString("$scope:option:$key", fallback) ?: fallback }
    fun setOption(key: String, value: String) = prefs.edit().putString("$scope:option:$key", value).apply().also { revision++ }
    fun watched(item: AuraCatalog.Item) = revision.let { prefs.getBoolean("$scope:seen:${key(item)}", false) }
    fun toggleWatched(item: AuraCatalog.Item) = markWatched(item, !watched(item))
    /**
     * Marking an item watched also deletes its history row, which clears the resume point.
     */
    fun markWatched(item: AuraCatalog.Item, value: Boolean) {
        prefs.edit().putBoolean("$scope:seen:${key(item)}", value).apply()
        if (value) clearPosition(item)
        revision++
    }
    /**
     * Returns the "at" timestamp of the matching recent row, or 0 if the item is not there.
     */
    fun lastSeen(item: AuraCatalog.Item) = read("recent").let { rows ->
        (0 until rows.length()).firstNotNullOfOrNull { rows.optJSONObject(it)?.takeIf { o -> o.optString("type") + ":" + o.optString("id") == key(item) } }?.optLong("at") ?: 0L
    }
    /**
     * Goes through write, so the item moves to the front of recent with the current time.
     */
    fun recordRecent(item: AuraCatalog.Item) = write("recent", item, encode(item).put("at", System.currentTimeMillis()))
    fun removeRecentChannels(channelId: String?) {
        val rows = read("recent"); val next = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // A null channelId drops every live row; otherwise only live rows with that id are
            // dropped. Non-object rows are dropped as well.
            if (row.optString("type") == "live" && (channelId == null || row.optString("id") == channelId)) continue
            next.put(row)
        }
        storeRows("recent", next)
    }
    fun homeSection(key: String) = option("home_$key", "yes") == "yes"
    fun pending() = revision.let { option("pending").split("\n").filter(String::isNotBlank) }
    fun addPending(title: String) {
        // For example, "  Foo\nBar " becomes "Foo Bar"; a duplicate title is ignored, and once 100
        // titles exist a new one is cut off by take(100).
        title.trim().replace("\n", " ").take(120).takeIf(String::isNotBlank)?.let {
            setOption("pending", (pending() + it).distinct().take(100).joinToString("\n"))
        }
    }
    fun removePending(title: String) = setOption("pending", pending().filterNot { it == title }.joinToString("\n"))
    private fun indexed(kind: String) = rowIndexes[kind] ?: read(kind).let { rows ->
        val index = LinkedHashMap<String, JSONObject>()
        // When duplicate type:id rows exist, the later row overwrites the earlier in the index.
        for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { index["${it.optString("type")}:${it.optString("id")}"] = it }
        rowIndexes[kind] = index; index
    }

    private fun read(kind: String): JSONArray {
        jsonCache[kind]?.let { return it }
        // Parsed rows stay cached per kind until the next write or profile switch.
        return runCatching { JSONArray(prefs.getString("$scope:$kind", "[]")) }.getOrDefault(JSONArray())
            .also { jsonCache[kind] = it }
    }
    private fun key(item: AuraCatalog.Item) = "${item.type}:${item.id}"

    private fun encode(item: AuraCatalog.Item) = JSONObject().put("id", item.id).put("type", item.type).put("name", item.title)
        .put("art", item.art).put("ext", item.extension).put("category", item.category).put("series_id", item.seriesId).put("season", item.season)
        .put("epg_id", item.epgId)

    private fun decode(o: JSONObject) = AuraCatalog.Item(
        o.optString("id"), o.optString("name"), o.optString("art"), o.optString("ext", "mp4"), o.optString("category"), o.optString("type"),
        0L, o.optString("series_id"), o.optString("season"), o.optString("epg_id")
    )
    // History shows one shelf card per series: episodes group by their series id, or by the title prefix
    // when no series id was stored.
    private fun shelfKey(item: AuraCatalog.Item): String {
        if (item.type != "episode") return key(item)
        // For example, "Show · E2" with a blank series id groups as "Show"; a title without " · "
        // gives "", so the episode keeps its own key.
        val series = item.seriesId.ifBlank { item.title.substringBefore(" · ", "").trim() }
        return if (series.isEmpty()) key(item) else "series-history:$series"
    }

    /**
     * History keeps only the first row per shelf key, which is the newest because write prepends.
     */
    fun list(kind: String): List<AuraCatalog.Item> = revision.let { decodedCache.getOrPut(kind) {
        val rows = read(kind)
        (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let(::decode) }
            .let { all -> if (kind == "history") all.distinctBy { item -> shelfKey(item) } else all }
    } }

    fun favorite(item: AuraCatalog.Item) = revision.let { indexed("favorites").containsKey(key(item)) }

    /**
     * Puts the new row first, then copies old rows except those with the same type:id. The total
     * is capped at 100, counting the new row.
     */
    private fun write(kind: String, item: AuraCatalog.Item, row: JSONObject?) {
        val rows = read(kind)
        val next = JSONArray()
        row?.let { next.put(it) }
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            // In history, any older episode of the same series is also removed, so each series has
            // one row.
            if (kind == "history" && shelfKey(decode(o)) == shelfKey(item)) continue
            if (o.optString("type") + ":" + o.optString("id") != key(item) && next.length() < 100) next.put(o)
        }
        storeRows(kind, next)
    }
    fun audioLanguage() = revision.let { prefs.getString("$scope:audio", "es") ?: "es" }
    fun textLanguage() = revision.let { prefs.getString("$scope:text", "es") ?: "es" }
    fun subtitlesEnabled() = revision.let { prefs.getBoolean("$scope:subtitles", false) }
    fun stableBuffer() = revision.let { prefs.getBoolean("$scope:stable_buffer", false) }
    fun setStableBuffer(value: Boolean) = prefs.edit().putBoolean("$scope:stable_buffer", value).apply().also { revision++ }
    fun autoNext() = revision.let { prefs.getBoolean("$scope:auto_next", true) }
    fun setAudioLanguage(value: String) = prefs.edit().putString("$scope:audio", value).apply().also { revision++ }
    fun setTextLanguage(value: String, enabled: Boolean) = prefs.edit().putString("$scope:text", value).putBoolean("$scope:subtitles", enabled).apply().also { revision++ }
    fun setAutoNext(value: Boolean) = prefs.edit().putBoolean("$scope:auto_next", value).apply().also { revision++ }
    fun toggle(item: AuraCatalog.Item) = write("favorites", item, if (favorite(item)) null else encode(item))
    /**
     * An item with no history row reports position 0; duration below works the same way.
     */
    fun position(item: AuraCatalog.Item) = revision.let { indexed("history")[key(item)]?.optLong("position", 0L) ?: 0L }
    fun duration(item: AuraCatalog.Item) = revision.let { indexed("history")[key(item)]?.optLong("duration", 0L) ?: 0L }
    fun clearPosition(item: AuraCatalog.Item) = write("history", item, null)
    fun savePosition(item: AuraCatalog.Item, position: Long, duration: Long, ended: Boolean = false, next: AuraCatalog.Item? = null) {
        if (item.type == "live") return
        // A finished episode is marked seen, then replaced by the next one at position 0. That
        // also removes the finished row when both share a shelf key; with no next, the row is
        // simply deleted.
        if (ended && item.type == "episode") {
            prefs.edit().putBoolean("$scope:seen:${key(item)}", true).apply()
            next?.let { write("history", it, encode(it).put("position", 0L)) } ?: write("history", item, null)
            return
        }
        // A non-episode counts as finished within 30 s of the end: with duration 3,600,000 a
        // position of 3,575,000 reaches the 3,570,000 threshold, so the row is deleted.
        if (ended || (item.type != "episode" && duration > 0 && position >= duration - 30_000)) {
            write("history", item, null)
            return
        }
        // Positions under 10 s are not saved, and any existing row stays as it is.
        if (position >= 10_000) write("history", item, encode(item).put("position", position).put("duration", duration))
    }
}
