/*
 * Runs one HomeTypeLoader in its own coroutineScope and turns any Exception into a fixed error
 * message, while the lists keep what was last set.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

internal class HomeTypeSafeLoader(
    private val type: String,
    private val repo: AuraRepository,
    private val movies: MutableState<List<AuraCatalog.Item>>,
    private val series: MutableState<List<AuraCatalog.Item>>,
    private val error: MutableState<String>,
) {
    suspend fun load() {
        try {
            coroutineScope {
                HomeTypeLoader(type, repo, movies, series).load(this)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            this@HomeTypeSafeLoader.error.value = "Parte del catálogo no pudo cargarse."
        }
    }
}
