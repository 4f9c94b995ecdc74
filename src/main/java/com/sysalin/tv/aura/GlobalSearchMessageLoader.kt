/*
 * Loads one catalog type for search and, if that fails, replaces the shared message with a notice.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun globalSearchMessageLoader(
    repo: AuraRepository,
    type: String,
    message: MutableState<String>
) {
    try {
        repo.loadForSearch(type)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = "No se pudo completar una lista. Se muestran las coincidencias disponibles."
    }
}
