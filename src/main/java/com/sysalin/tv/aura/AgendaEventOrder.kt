package com.sysalin.tv.aura

import org.json.JSONObject

// Live events first, then upcoming ones, then everything else.
internal class AgendaEventOrder : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(rank(a), rank(b))

    /**
     * A missing or unrecognised _state ranks 2, the same as finished events.
     */
    private fun rank(row: JSONObject): Int = when (row.optString("_state")) {
        "in" -> 0
        "pre" -> 1
        else -> 2
    }
}
