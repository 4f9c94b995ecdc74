/*
 * Holds one league's id, name and sport; country and aliases default to empty strings when
 * omitted.
 */
package com.sysalin.tv.aura

data class ArenaLeague(
    val id: String,
    val name: String,
    val sport: String,
    val country: String = "",
    val aliases: String = ""
)
