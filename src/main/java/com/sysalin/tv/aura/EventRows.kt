/*
 * Builds display rows from the events of every agenda snapshot that fall on one local day, tagging
 * each with freshness, score and a label, then dropping repeated event ids and sorting by state.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal suspend fun eventRows(agendas: List<ArenaSnapshot>, day: String): List<JSONObject> {
    // When snapshots share an event id, the first row seen is kept; the stable sort then puts
    // state "in" before "pre" before the rest without reordering ties.
    return agendas.flatMap { snapshot ->
        snapshot.events.filter { it.timestamp > 0 && it.localDay() == day }.map { event ->
            val fresh = !snapshot.stale &&
                event.liveData &&
                snapshot.liveUpdated &&
                ArenaPolicy.liveFresh(snapshot.fetched, System.currentTimeMillis())
            JSONObject()
                .put("_kind", "event")
                .put("_event_id", event.id)
                .put("_local_day", event.localDay())
                .put("_image", event.image)
                .put("_fetched", snapshot.fetched)
                .put("_fresh", fresh)
                .put("_home", event.home)
                .put("_away", event.away)
                .put("_home_logo", event.homeLogo)
                .put("_away_logo", event.awayLogo)
                .put("_league", event.league)
                .put("_sport", event.sport)
                .put("_time", event.time())
                .put("_state", event.state)
                .put("_score", RestShowcaseSlides.score(event.state, event.homeScore, event.awayScore, fresh))
                .put(
                    "_label",
                    when {
                        snapshot.stale -> "Agenda guardada"
                        event.state == "post" -> "Finalizado"
                        // Order matters: a stale snapshot labels even finished or live events as
                        // saved, and a finished event never gets the live label.
                        fresh && event.state == "in" -> event.liveLabel(true)
                        else -> "Agenda del día"
                    },
                )
        }
    }.distinctBy { it.optString("_event_id") }.sortedWith(AgendaEventOrder())
}
