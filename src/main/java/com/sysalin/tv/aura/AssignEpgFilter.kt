/*
 * Narrows channel (id, label) pairs to those matching the search query, ranks matches by label,
 * and keeps at most 100.
 */
package com.sysalin.tv.aura

internal suspend fun filterAssignEpgChannels(
    query: String,
    channels: List<Pair<String, String>>
): List<Pair<String, String>> {
    // A blank query returns no results rather than every channel.
    if (query.isBlank()) return emptyList()
    val filter = SearchTextPolicy.query(query)
    return channels.filter {
        filter.matches(it.second) ||
            filter.matches(it.first)
    }.sortedBy { filter.rank(it.second) }.take(100)
}
