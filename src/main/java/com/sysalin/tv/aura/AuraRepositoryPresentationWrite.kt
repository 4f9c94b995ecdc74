/*
 * Passes the item's type, id, extra JSON and completeness flag to MetadataSnapshot under the cache
 * directory and metadata scope, returning a Result.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun writePresentationMetadata(
    repository: AuraRepository,
    item: AuraCatalog.Item,
    extra: JSONObject,
    complete: Boolean,
) = runCatching {
    MetadataSnapshot.write(
        repository.context.cacheDir,
        repository.metadataScope,
        item.type,
        item.id,
        extra,
        complete,
    )
}
