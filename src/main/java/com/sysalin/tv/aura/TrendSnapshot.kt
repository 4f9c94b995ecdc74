/*
 * Pairs a list of JSON rows with a saved Long value.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

data class TrendSnapshot(val rows: List<JSONObject>, val saved: Long)
