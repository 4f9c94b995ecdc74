/*
 * Loads the full item list for a type by delegating directly to items.
 */
package com.sysalin.tv.aura

internal suspend fun AuraRepository.loadFull(type: String): List<AuraCatalog.Item> {
    return items(type)
}
