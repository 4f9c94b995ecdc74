/*
 * Reloads the type's items through loadItems with a null second argument.
 */
package com.sysalin.tv.aura

internal suspend fun AuraRepository.refreshLiveRows(type: String): List<AuraCatalog.Item> =
    loadItems(type, null)
