/*
 * Bundles one session's repository, library and engine with the channel and event-search indexes
 * built for it. Fields held through mutableStateOf trigger Compose recomposition when reassigned,
 * while the plain maps and sets do not.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest

internal class ArenaSource(
    val repo: AuraRepository,
    val library: AuraLibrary,
    val engine: AuraEngine,
    val owned: Boolean,
) {
    /**
     * Both getters read repo.session on every access, whereas identity is computed once at
     * construction.
     */
    val service: Int get() = repo.session.service
    val label: String get() = AuraServices.name(repo.session.service)
    /**
     * SHA-256 of "service:user:password", hex-encoded at two characters per byte, then cut to its
     * first 24 characters.
     */
    val identity: String = MessageDigest.getInstance("SHA-256").digest(
        "${repo.session.service}:${repo.session.user}:${repo.session.password}".toByteArray()
    ).joinToString("") { "%02x".format(it) }.take(24)
    var folderNames: Map<String, String> = emptyMap()
    var channels by mutableStateOf<List<AuraCatalog.Item>>(emptyList())
    var byId: Map<String, ArenaIndexedChannel> = emptyMap()
    var byKey: Map<String, List<ArenaIndexedChannel>> = emptyMap()
    var index by mutableStateOf<List<ArenaIndexedChannel>>(emptyList())
    var dailyIds: Set<String> = emptySet()
    var dailyIndex by mutableStateOf<EventSearch.Index?>(null)
    var indexedDay = ""
    var deep by mutableStateOf<EventSearch.Index?>(null)
    var loading by mutableStateOf(true)
    var failed by mutableStateOf(false)

    /**
     * Only an owned source closes the repository and stops the engine, so a shared one leaves them
     * as they are.
     */
    fun close() {
        if (owned) {
            repo.close()
            engine.stop()
        }
    }
}
