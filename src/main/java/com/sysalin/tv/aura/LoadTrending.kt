/*
 * Fetches movie trending for one window and ignores any failure except cancellation.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

internal suspend fun AuraRepository.loadTrending(window: String) {
    try {
        discovery.trending(window, "movies")
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Failures are ignored.
    }
}
