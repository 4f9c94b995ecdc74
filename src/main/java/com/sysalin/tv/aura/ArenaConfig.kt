package com.sysalin.tv.aura

/**
 * Where the sports backend lives: ArenaData appends "/api/sports/<path>" to this base. The host is
 * the one request.kt names for the Arena server.
 */
object ArenaConfig {
    fun backendUrl(): String = "https://sports-api.example"
}
