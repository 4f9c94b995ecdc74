package com.sysalin.tv.aura

/** A single sports league. */
data class SportsLeague(
    val sport: String,
    val country: String,
    val name: String,
    val path: String
)
