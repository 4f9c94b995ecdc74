package com.sysalin.tv.aura

import org.json.JSONArray

/**
 * Drops non-objects, invalid ids, blank names and other sports (a blank sport keeps all); the
 * first entry per id wins, then leagues are sorted by name.
 */
internal fun parseLeagues(a: JSONArray, sport: String) = (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { l -> val id = l.optString("id"); val name = l.optString("name"); val kind = l.optString("sport"); if (!LeagueBrowsePolicy.validId(id) || name.isBlank() || (sport.isNotBlank() && sport != kind)) null else ArenaLeague(id, name, kind, l.optString("country"), l.optString("aliases")) } }.distinctBy { it.id }.sortedBy { it.name }
