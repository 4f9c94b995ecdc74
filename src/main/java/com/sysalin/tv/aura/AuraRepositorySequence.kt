/*
 * Flattens an episode response into items under the given parent, using EpisodeSequence.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun AuraRepository.sequenceItems(
    response: JSONObject,
    parent: AuraCatalog.Item,
): List<AuraCatalog.Item> = EpisodeSequence.flatten(response, parent)
