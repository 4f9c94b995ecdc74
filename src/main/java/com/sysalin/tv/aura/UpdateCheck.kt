/*
 * Asks the updater for an update and stores the result. It then sets a status naming the version,
 * or saying none exists. Errors set a retry message, and the busy flag is cleared last.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun checkForUpdate(
    updater: AuraUpdater,
    updateState: MutableState<UpdateInfo?>,
    statusState: MutableState<String>,
    updateBusyState: MutableState<Boolean>,
) {
    try {
        // A null result means no newer release, which selects the fallback message.
        updateState.value = updater.check()
        statusState.value =
            updateState.value?.let { update -> "Disponible: ${update.versionName}" }
                ?: "Ya tienes la versión publicada más reciente."
    } catch (cause: CancellationException) {
        // Cancellation propagates instead of showing the error status.
        throw cause
    } catch (cause: Exception) {
        statusState.value = "No pudimos verificar actualizaciones. Intenta más tarde."
    } finally {
        updateBusyState.value = false
    }
}
