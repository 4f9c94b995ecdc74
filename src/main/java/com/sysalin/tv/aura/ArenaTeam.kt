/*
 * Groups a team's id, name, logo and badge with its events.
 */
package com.sysalin.tv.aura

data class ArenaTeam(
    val id: String,
    val name: String,
    val logo: String,
    val badge: String,
    val events: List<ArenaEvent>,
)
