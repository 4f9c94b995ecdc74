/*
 * Refreshes playlists and reports the result through Compose state: a success or retry message,
 * then the refreshing flag is cleared.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun refreshPlaylists(
    repo: AuraRepository,
    refreshMessageState: MutableState<String>,
    refreshingState: MutableState<Boolean>,
) {
    try {
        repo.refresh()
        refreshMessageState.value = "Playlists refreshed. Open a channel to reload the guide."
    } catch (cause: CancellationException) {
        // Rethrown so a cancelled coroutine is not reported as a failed refresh.
        throw cause
    } catch (cause: Exception) {
        refreshMessageState.value = "Some playlists could not be refreshed. Try again."
    } finally {
        refreshingState.value = false
    }
}
