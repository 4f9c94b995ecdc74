package com.sysalin.tv.aura

import org.json.JSONObject

/**
 * Parse or evaluation failures propagate here, unlike readCachedSnapshot, which returns null.
 */
fun buildAgendaSnapshot(j: JSONObject): ArenaSnapshot {
        val s = ArenaData.parse(j)
        // Evaluates index and local day of every event before the snapshot is returned.
        s.events.forEach { it.index; it.localDay() }
        return s
    }
