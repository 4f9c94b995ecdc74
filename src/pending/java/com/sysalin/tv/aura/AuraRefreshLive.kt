/*
 * Refreshes live data, then shows the repository's refresh message in a long toast, even when the
 * refresh threw.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException

internal suspend fun refreshLiveAndNotify(repo: AuraRepository, context: Context) {
    try {
        repo.refreshLive()
    } catch (e: CancellationException) {
        // Rethrowing cancellation ends the coroutine before any toast appears.
        throw e
    } catch (e: Exception) {
        // A failed refresh still reports the repository's message below.
    }
    Toast.makeText(context, AuraLanguage.text(repo.refreshMessage), Toast.LENGTH_LONG).show()
}
