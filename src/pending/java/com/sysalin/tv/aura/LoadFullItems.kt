package com.sysalin.tv.aura

/**
 * Returns the result of items(type) unchanged.
 */
internal suspend fun AuraRepository.loadFullItems(type: String): List<AuraCatalog.Item> {
    return items(type)
}
