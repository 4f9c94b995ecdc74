package com.sysalin.tv.aura

/**
 * Suspends until the repository returns its daily channels; errors reach the caller.
 */
internal suspend fun arenaFull(source: ArenaSource) = source.repo.dailyChannels()
