/*
 * Tags each daily item with its channel key, normalized title and folder index, computed per item;
 * unknown categories index an empty name.
 */
package com.sysalin.tv.aura

fun arenaIndexedEntries(
    daily: List<AuraCatalog.Item>,
    categoryNames: Map<String, String>,
): List<ArenaIndexedChannel> = daily.map { item ->
    ArenaIndexedChannel(
        item,
        ArenaPolicy.channelKey(item.title),
        ArenaPolicy.normalize(item.title),
        ArenaFolders.index(categoryNames[item.category].orEmpty()),
    )
}
