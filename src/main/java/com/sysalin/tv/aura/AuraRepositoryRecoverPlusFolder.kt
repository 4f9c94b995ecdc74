/*
 * Fetches one folder's items for a type, returning null on an ordinary exception.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

internal suspend fun AuraRepository.recoverPlusFolderItems(
    type: String,
    folder: AuraCatalog.Category,
): List<AuraCatalog.Item>? = try {
    items(type, folder.id)
} catch (failure: CancellationException) {
    throw failure
} catch (failure: Exception) {
    null
}
