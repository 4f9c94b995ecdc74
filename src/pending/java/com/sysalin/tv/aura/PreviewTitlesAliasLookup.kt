/*
 * Runs one alias search for a row while holding a permit from the shared semaphore, returning null
 * when the search fails with anything but cancellation.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class PreviewTitlesAliasLookup(
    private val gate: Semaphore,
    private val row: JSONObject,
) {
    suspend fun run(): JSONObject? {
        // The shared gate limits how many alias searches run at once.
        gate.acquire()
        try {
            return TmdbMetadata.searchAliases(row)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return null
        } finally {
            gate.release()
        }
    }
}
