/*
 * Pairs a channel name with its country as a comparable value.
 */
package com.sysalin.tv.aura

data class ArenaChannel(val name: String, val country: String)
