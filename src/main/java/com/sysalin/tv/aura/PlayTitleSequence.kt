/*
 * Suspend step that builds the list of items to play for a target title by flattening its JSON
 * data through EpisodeSequence.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PlayTitleSequence(
    private val data: JSONObject,
    private val target: AuraCatalog.Item,
) : suspend (CoroutineScope) -> List<AuraCatalog.Item> {

    override suspend fun invoke(scope: CoroutineScope): List<AuraCatalog.Item> {
        return EpisodeSequence.flatten(data, target)
    }
}
