package com.sysalin.tv.aura

// Channels by item id, paired with channels grouped by channel key.
fun arenaLookups(indexed: List<ArenaIndexedChannel>) =
    indexed.associateBy { it.item.id } to indexed.groupBy { it.key }
