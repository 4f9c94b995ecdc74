/*
 * Builds a session from a stored login row, validates its account on the IO dispatcher unless
 * cached accepts it, then switches to it and collapses the panel. Errors become a message in
 * errorState, and busyState is reset in every case.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun connectSession(
    service: Int,
    row: JSONObject,
    cached: (AuraSession) -> Boolean,
    switch: (AuraSession) -> Unit,
    setExpanded: (Boolean) -> Unit,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val session = AuraSession(service, row.optString("user"), row.optString("password"))
        if (!cached(session)) {
            withContext(Dispatchers.IO) { validateSessionAccount(session) }
        }
        switch(session)
        setExpanded(false)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine ends instead of showing an error message.
        throw error
    } catch (error: Exception) {
        val message = if (error is IllegalArgumentException) {
            error.message ?: ""
        } else {
            "No se pudo conectar esta lista. Puedes revisar sus accesos."
        }
        errorState.value = message
    } finally {
        busyState.value = false
    }
}
