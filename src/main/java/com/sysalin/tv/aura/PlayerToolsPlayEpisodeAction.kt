/*
 * Returns a handler playing this episode with the entry list captured when built.
 */
package com.sysalin.tv.aura

internal fun PlayerToolsPlayEpisodeAction(
    play: (AuraCatalog.Item, List<AuraCatalog.Item>) -> Unit,
    episode: AuraCatalog.Item,
    entries: List<AuraCatalog.Item>,
): () -> Unit = {
    play(episode, entries)
}
