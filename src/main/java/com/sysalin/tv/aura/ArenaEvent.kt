/*
 * Holds one sports event as built by ArenaData.parse and derives its display values lazily, so
 * each value is computed at most once per instance.
 */
package com.sysalin.tv.aura

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ArenaEvent(
	val id: String, val name: String, val league: String, val leagueId: String, val sport: String,
	val home: String, val away: String, val homeId: String, val awayId: String,
	val homeScore: String, val awayScore: String, val state: String, val status: String,
	val date: String, val image: String, val homeLogo: String, val awayLogo: String,
	val venue: String, val channels: List<ArenaChannel>,
	val leagueCountry: String = "", val progress: String = "",
	val liveData: Boolean = false, val scoreUpdatedAt: String = ""
) {
	/**
	 * Is 0 when date is blank or unparsable; time() then shows "Hora por confirmar".
	 */
	val timestamp by lazy { arenaTimestamp(date) }
	/**
	 * Search text built from the name, league, sport and both teams, normalized through
	 * ArenaPolicy.
	 */
	val index by lazy { ArenaPolicy.normalize("$name $league $sport $home $away") }
	/**
	 * Formatted in the device time zone, so a late UTC kickoff can fall on a different day than
	 * its UTC date; a 0 timestamp gives the epoch's date.
	 */
	private val localDate by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp)) }

	fun time(): String = if (timestamp > 0) SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(timestamp)) else "Hora por confirmar"
	fun localDay(): String = localDate
	fun score(fresh: Boolean): String = ArenaLiveLabels.score(state, homeScore, awayScore)
	fun liveLabel(fresh: Boolean): String = ArenaLiveLabels.label(sport, state, status, progress, fresh)
}
