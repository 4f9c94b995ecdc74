package com.sysalin.tv.aura

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// The guide sources (ExternalEpg, ResearchEpg, SharedEpg, EpgArchive) are still pending, and
// ProviderXmlEpg and SharedEpgPolicy stand nowhere yet (EPG). These fields and members move into
// AuraRepository.kt when those classes compile; epgCache, cachedProgrammeHints and epgCategory
// already stand there.
class AuraRepository {
    val external = ExternalEpg(context, session)
    private val research = ResearchEpg(context, session.service)
    private val sharedGuide = SharedEpg(context, session.service)
    private val providerXml = ProviderXmlEpg(context, session)
    internal val archive = EpgArchive(context, session)

    fun cachedEpg(item: AuraCatalog.Item): List<JSONObject>? =
        visibleEpg(item, epgCache[item.id]?.second)

    // Drops rows the current settings do not allow: approximate rows, rows from sources other
    // than the provider while external EPG is off, and shared rows while sharing is off.
    private fun allowedHistory(rows: List<JSONObject>): List<JSONObject> = rows.filter { row ->
        if (!external.approximateEnabled() && row.optBoolean("_approximate")) return@filter false
        if (!external.enabled()) {
            val source = row.optString("_source")
            // Rows with a blank source are kept even with external EPG off; only rows naming a
            // source that does not start with "Proveedor" are dropped.
            if (source.isNotBlank() && !source.startsWith("Proveedor")) return@filter false
        }
        !(SharedEpgPolicy.isShared(row) && !sharedGuide.enabled())
    }

    fun sharedEpgEnabled() = sharedGuide.enabled()
    fun setSharedEpg(enabled: Boolean) {
        sharedGuide.enable(enabled)
        invalidateEpg()
    }

    private fun shareAllowed(item: AuraCatalog.Item) =
        sharedGuide.enabled() && external.enabled() && external.approximateEnabled() && external.assignment(item).isBlank()

    fun visibleEpg(item: AuraCatalog.Item, rows: List<JSONObject>?): List<JSONObject>? {
        // A null input returns null rather than an empty list, so callers can tell "nothing
        // cached" from "cached but empty". Shared rows survive only while sharing is allowed for
        // this channel.
        val trusted = allowedHistory(rows ?: return rows).filter { !SharedEpgPolicy.isShared(it) || shareAllowed(item) }
        return trusted
    }

    fun combineEpg(item: AuraCatalog.Item, provider: List<JSONObject>?, users: List<JSONObject>?): List<JSONObject> {
        val trustedProvider = visibleEpg(item, provider).orEmpty()
        val based = visibleEpg(item, users).orEmpty()
        // Epoch seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        val ownHistory = EpgHistory.choose(
            trustedProvider.filter { !SharedEpgPolicy.isShared(it) },
            based.filter { !SharedEpgPolicy.isShared(it) },
            now,
        )
        val related = (trustedProvider + based).filter { SharedEpgPolicy.isShared(it) }
        return SharedEpgPolicy.merge(ownHistory, related, session.service, shareAllowed(item))
    }

    private fun withSharedEpg(item: AuraCatalog.Item, raw: List<JSONObject>, now: Long): List<JSONObject> {
        val trusted = allowedHistory(raw)
        val ownHistory = trusted.filter { !SharedEpgPolicy.isShared(it) }
        if (!shareAllowed(item)) return ownHistory
        val category = epgCategory(item)
        val key = SharedEpgPolicy.key(item, category)
        // No shared key means no publishing and no shared rows, only this channel's own history.
        if (key.isBlank()) return ownHistory
        // Own rows are published before reading so the shared store includes them; if it still
        // returns nothing, shared rows already in the input are used instead.
        sharedGuide.publish(item, category, ownHistory, now)
        val related = sharedGuide.rows(item, category, now).ifEmpty {
            trusted.filter { SharedEpgPolicy.isShared(it) }
        }
        return SharedEpgPolicy.merge(ownHistory, related, session.service, true)
    }

    suspend fun savedEpg(item: AuraCatalog.Item): List<JSONObject> = withContext(Dispatchers.IO) {
        val assignedSource = external.assignment(item)
        // An assignment of "off" hides the guide entirely, archive included.
        if (assignedSource == "off") return@withContext emptyList()
        val local = allowedHistory((archive.load(item, assignedSource)))
        val now = System.currentTimeMillis() / 1000
        val cached = EpgHistory.choose(
            allowedHistory(epgCache[item.id]?.second.orEmpty()).filter { !SharedEpgPolicy.isShared(it) },
            local.filter { !SharedEpgPolicy.isShared(it) },
            now,
        )
        // Research rows are fetched only for unassigned channels with external and approximate EPG
        // both on.
        val research = if (assignedSource.isBlank() && external.enabled() && external.approximateEnabled()) {
            this@AuraRepository.research.rows(item)
        } else emptyList()
        withSharedEpg(item, EpgHistory.choose(cached, research, now) + local.filter { SharedEpgPolicy.isShared(it) }, now)
    }
}
