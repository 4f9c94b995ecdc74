/*
 * Loads the live catalog; any failure except cancellation yields an empty list, indistinguishable
 * from a catalog with no items.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

internal suspend fun AuraRepository.fetchLiveItems(): List<AuraCatalog.Item> =
        try {
            items("live")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            emptyList()
        }
