/*
 * Pairs a catalog item with its key and search text; when no folder is given, each construction
 * calls ArenaFolders.index for one.
 */
package com.sysalin.tv.aura

data class ArenaIndexedChannel(
    val item: AuraCatalog.Item,
    val key: String,
    val search: String,
    val folder: ArenaFolders.Folder = ArenaFolders.index("")
)
