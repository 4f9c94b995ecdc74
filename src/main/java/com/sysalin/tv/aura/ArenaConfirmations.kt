/*
 * Records, per Arena event, when each signal was confirmed, as a JSON object mapping signal key to
 * epoch milliseconds under the event's library option; missing or unreadable JSON counts as empty.
 * save and remove rewrite that object, while keys and confirmed pass stored times and the current
 * time through ArenaPolicy.canAutoplay.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal class ArenaConfirmations(private val library: AuraLibrary) {
    fun keys(e: ArenaEvent) = runCatching {
        JSONObject(library.option(name(e), "{}"))
    }.getOrDefault(JSONObject()).let { times ->
        times.keys().asSequence().filter {
            ArenaPolicy.canAutoplay(true, times.optLong(it), e.timestamp, System.currentTimeMillis(), true)
        }.toSet()
    }

    private fun name(e: ArenaEvent) = "arena:event:${e.id}"

    fun confirmed(e: ArenaEvent, s: ArenaSignal) = runCatching {
        JSONObject(library.option(name(e), "{}"))
    }.getOrDefault(JSONObject()).let {
        // A missing key reads as 0, so the first argument is false for signals never saved.
        ArenaPolicy.canAutoplay(
            it.optLong(s.key) > 0, it.optLong(s.key), e.timestamp, System.currentTimeMillis(), true
        )
    }

    fun save(e: ArenaEvent, s: ArenaSignal) {
        val times = runCatching { JSONObject(library.option(name(e), "{}")) }.getOrDefault(JSONObject())
        times.put(s.key, System.currentTimeMillis()); library.setOption(name(e), times.toString())
    }
    fun remove(e: ArenaEvent, s: ArenaSignal) {
        val times = runCatching { JSONObject(library.option(name(e), "{}")) }.getOrDefault(JSONObject()); times.remove(s.key)
        library.setOption(name(e), times.toString())
    }
}
