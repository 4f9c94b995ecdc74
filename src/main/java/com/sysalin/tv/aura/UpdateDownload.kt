/*
 * Downloads an update while streaming progress into state, records the file, then asks the updater
 * to install it. If install returns false, a permission hint replaces the status.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException

suspend fun downloadUpdate(
    updater: AuraUpdater,
    available: UpdateInfo,
    progressState: MutableIntState,
    downloadedState: MutableState<File?>,
    statusState: MutableState<String>,
) {
    try {
        // Each progress value the download reports is written straight into progressState.
        val file = updater.download(available) { value -> progressState.intValue = value }
        downloadedState.value = file
        statusState.value = "Descarga verificada."
        // The verified status is set first and is overwritten only when install returns false.
        if (!updater.install(file)) statusState.value =
            "Activa el permiso para instalar desde AURA Player. Regresa y pulsa Instalar actualización."
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        statusState.value = "La descarga no pudo verificarse. Vuelve a intentarlo."
    } finally {
        // Reset to -1 after success, failure or cancellation alike.
        progressState.intValue = -1
    }
}
