/*
 * Returns a handler that flips the episode's watched flag on each call.
 */
package com.sysalin.tv.aura

internal fun PlayerToolsToggleWatchedAction(
    library: AuraLibrary,
    episode: AuraCatalog.Item,
): () -> Unit = {
    val isWatched = library.watched(episode)
    library.markWatched(episode, !isWatched)
}
