/*
 * Stores external guide settings in shared preferences and builds a merged program guide from
 * several remote sources. Every preference key starts with the service and a hash of the user.
 * guide() runs refreshes one at a time under a companion mutex. It fetches all sources in parallel
 * through guideResults, with at most two network permits, then merges the non-empty results.
 * rows() picks a channel id from the item's assignment or the curated id, then either calls
 * extraRows or looks the id up in the merged guide. The cache and timestamps live in the companion
 * object, so all instances share them, whatever their service or user.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * External XMLTV guide rows for Aura channels, with settings kept per service and user.
 */
class ExternalEpg(context: Context, session: AuraSession) {
    internal val context = context.applicationContext
    private val prefs = context.getSharedPreferences("aura_epg_external", Context.MODE_PRIVATE)

    // Preference keys are scoped to the service and a hash of the user.
    private val prefix = run {
        val service = session.service
        // Each digest byte becomes two lowercase hex digits, so the prefix reads service, a colon,
        // 64 hex characters and a trailing colon.
        val user = MessageDigest.getInstance("SHA-256")
            .digest(session.user.toByteArray())
            .joinToString("") { "%02x".format(it) }
        "$service:$user:"
    }

    /**
     * Status text that only guide() sets, such as "Preparing EPG." or the final channel and
     * program counts.
     */
    var message = ""
        private set

    internal val extraAttempts = LinkedHashMap<String, Long>()
    /**
     * The third constructor argument turns on access order, so each read moves an entry to the
     * end. removeEldestEntry then drops the least recently used entry once a fifth is added, which
     * keeps at most four.
     */
    internal val extra = object : LinkedHashMap<String, Pair<Long, XmlTvGuide>>(3, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, XmlTvGuide>>?) = size > 4
    }

    /**
     * Defaults to true when never set, as do the other two switches.
     */
    fun enabled(): Boolean = prefs.getBoolean(prefix + "enabled", true)

    fun enable(value: Boolean) {
        prefs.edit().putBoolean(prefix + "enabled", value).apply()
    }

    fun approximateEnabled(): Boolean = prefs.getBoolean(prefix + "approximate", true)

    fun allowApproximate(value: Boolean) {
        prefs.edit().putBoolean(prefix + "approximate", value).apply()
    }

    fun genericEnabled(): Boolean = prefs.getBoolean(prefix + "generic", true)

    fun enableGeneric(value: Boolean) {
        prefs.edit().putBoolean(prefix + "generic", value).apply()
    }

    /**
     * Returns the empty string when nothing is assigned. rows() treats the value "off" as switched
     * off for this item.
     */
    fun assignment(item: AuraCatalog.Item): String = prefs.getString(prefix + item.id, "") ?: ""

    // A null id clears the assignment.
    fun assign(item: AuraCatalog.Item, id: String?) {
        val editor = prefs.edit()
        if (id == null) editor.remove(prefix + item.id) else editor.putString(prefix + item.id, id)
        editor.apply()
    }

    suspend fun guide(force: Boolean = false, progress: suspend (String) -> Unit = {}): XmlTvGuide =
        withContext(Dispatchers.IO) {
            gate.withLock {
                val now = System.currentTimeMillis()
                val previous = cached
                // 8 * 3_600_000 ms is eight hours, so a cache younger than that is returned
                // without network use unless force is set.
                if (previous != null && !force && now - loaded < 8 * 3_600_000L) return@withLock previous
                if (refreshing) return@withLock previous ?: XmlTvGuide("Guide is refreshing.")

                val sources = source()
                if (sources.isEmpty()) return@withLock previous ?: XmlTvGuide("Nothing configured.")
                // Throttles retries separately from the cache, so within eight hours of any
                // attempt, even a failed one, a non-forced call gets the old guide or a
                // placeholder.
                if (!force && now - lastAttempt < 8 * 3_600_000L) return@withLock previous ?: XmlTvGuide("Retry later.")
                lastAttempt = now

                refreshing = true
                try {
                    message = "Preparing EPG."
                    progress("Downloading references.")
                    val network = Semaphore(2)
                    val completed = AtomicInteger()
                    // coroutineScope waits for every fetch. If one fetch throws, the others are
                    // cancelled and the error propagates, and the finally block still clears
                    // refreshing.
                    val pieces = coroutineScope { guideResults(this, sources, network, completed, this@ExternalEpg, progress, force, now) }

                    var merged: XmlTvGuide? = null
                    var skipped = 0
                    // Empty pieces are counted, not merged. With four sources and one empty, the
                    // message ends in "| 1 skipped".
                    for ((_, value, _) in pieces) {
                        if (value.isEmpty) {
                            skipped++
                            continue
                        }
                        merged = merged?.merge(value) ?: value
                    }
                    if (merged != null) {
                        cached = merged
                        loaded = now
                        val label = "${merged.channels.size} channels | ${merged.programs.size} programs"
                        message = if (skipped > 0) "$label | $skipped skipped" else label
                    } else {
                        message = "No guide."
                    }
                    // When every piece was empty, the earlier cache is kept and returned if there
                    // is one.
                    cached ?: XmlTvGuide(message)
                } finally {
                    refreshing = false
                }
            }
        }

    suspend fun rows(
        item: AuraCatalog.Item,
        curatedId: String = "",
        refresh: Boolean = false,
        pinnedOnly: Boolean = false,
    ): List<JSONObject> {
        if (!enabled()) return emptyList()
        return try {
            val assigned = assignment(item)
            if (assigned == "off") return emptyList()
            val id = assigned.ifEmpty { curatedId }
            // Ids with these prefixes go to extraRows. pinnedOnly stops the code from loading the
            // full merged guide for any other id.
            val useful = id.startsWith("ref-") || id.startsWith("extra-") || id.startsWith("share-")
            if (useful) return extraRows(id, refresh)
            if (pinnedOnly) return emptyList()

            val result = guide()
            // With no id at all, the guide's own match on epgId and title picks the channel key.
            result.programs[id.ifEmpty { result.match(item.epgId, item.title) }].orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** The full guides behind guide(): (url, label, key), each downloaded to the cache as epg-<key>. */
    internal fun source(): List<Triple<String, String, String>> = listOf("UY1" to "Uruguay", "AR1" to "Argentina", "ES1" to "España", "US2" to "Estados Unidos")
        .map { (code, label) -> Triple("https://epgshare01.online/epgshare01/epg_ripper_$code.xml.gz", label, "share-$code") }

    /** One full guide (fetchEpgGuide); a source with no guide at all counts as an empty one. Its channels are labelled with the source. */
    internal suspend fun fetchSource(
        semaphore: Semaphore, counter: AtomicInteger, url: String, key: String,
        progress: suspend (String) -> Unit, force: Boolean, now: Long, label: String,
    ): Triple<String, XmlTvGuide, Boolean> {
        val (region, guide, stale) = fetchEpgGuide(semaphore, counter, this, key, label, progress, force, now, url)
        val read = guide ?: XmlTvGuide("Sin guía guardada")
        // putIfAbsent keeps a label that was already recorded for a channel.
        read.channels.keys.forEach { read.origins.putIfAbsent(it, label) }
        return Triple(region, read, stale)
    }

    companion object {
        private var cached: XmlTvGuide? = null
        private var lastAttempt = 0L
        private var loaded = 0L

        @Volatile
        private var refreshing = false
        internal val extraGate = Mutex()
        private val gate = Mutex()
        internal val parseGate = Mutex()
    }
}
