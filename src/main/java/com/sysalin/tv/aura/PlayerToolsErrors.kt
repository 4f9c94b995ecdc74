/*
 * Loads the live, movies and series lists in parallel and waits for all of them; a failed load
 * sets one shared message while the others carry on.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadPlayerToolsErrors(repository: AuraRepository, error: MutableState<String>) {
    listOf("live", "movies", "series").map { type ->
        launch {
            try {
                repository.loadForSearch(type)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                error.value = "Una lista sigue sin estar disponible. Se muestran las demás."
            }
        }
    }.joinAll()
}
