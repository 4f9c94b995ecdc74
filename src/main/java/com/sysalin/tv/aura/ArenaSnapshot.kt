/*
 * Holds one fetched set of arena events with its fetch time, freshness flags, provider and refresh
 * interval.
 */
package com.sysalin.tv.aura

data class ArenaSnapshot(
    val events: List<ArenaEvent>,
    val fetched: Long,
    val partial: Boolean = false,
    val stale: Boolean = false,
    val day: String = "",
    val liveUpdated: Boolean = false,
    val provider: String = "TheSportsDB",
    val refreshSeconds: Int = 30,
    val providerWarning: String = "",
)
