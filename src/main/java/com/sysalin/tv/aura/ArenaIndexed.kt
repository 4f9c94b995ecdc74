/*
 * Tags each row with its channel key, normalized title and folder index, computing each category
 * name's index once before mapping the rows.
 */
package com.sysalin.tv.aura

fun arenaIndexed(categoryNames: Map<String, String>, rows: List<AuraCatalog.Item>): List<ArenaIndexedChannel> {
    val index = categoryNames.mapValues { (_, name) -> ArenaFolders.index(name) }
    // Rows whose category is missing from the map use the empty-name index.
    val fallback = ArenaFolders.index("")
    return rows.map { row ->
        ArenaIndexedChannel(row, ArenaPolicy.channelKey(row.title), ArenaPolicy.normalize(row.title), index[row.category] ?: fallback)
    }
}
