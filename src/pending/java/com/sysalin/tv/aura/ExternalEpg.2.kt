package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Kept out of the build: the rest of ExternalEpg stands in src/main/java/com/sysalin/tv/aura/ExternalEpg.kt.
// This member of the same name shadowed the extension ExternalEpg.extraRows (ExternalEpgExtraRows.kt),
// which holds the downloads of the guides that the ids name; its readers XtreamProvider, XtreamIds,
// xtreamGuide and Aura.guide stand nowhere (EPG).
class ExternalEpg {
    private suspend fun extraRows(id: String, force: Boolean = false): List<JSONObject> = withContext(Dispatchers.IO) {
        extraGate.withLock {
            // substring(6) drops the "extra-" prefix; substring(4) below drops "ref-".
            if (id.startsWith("extra-")) return@withLock XtreamProvider.rows(context, XtreamIds.search(id.substring(6)))
            if (!id.startsWith("ref-")) return@withLock Aura.guide(id)
            val key = id.substring(4)
            val now = System.currentTimeMillis()
            val current = extra[id]
            if (current != null && !force && now - current.first < 8 * 3_600_000L) {
                return@withLock current.second.programs[key].orEmpty()
            }
            // The attempt time is stored before loading, so a reference that failed or came back
            // empty waits eight hours before another try.
            val attempted = extraAttempts[id]
            if (attempted != null && !force && now - attempted < 8 * 3_600_000L) {
                return@withLock current?.second?.programs?.get(key).orEmpty()
            }
            extraAttempts[id] = now
            val loadedGuide = xtreamGuide(context, XtreamIds.reference(key))
            extra[id] = now to loadedGuide
            loadedGuide.programs[key].orEmpty()
        }
    }
}
