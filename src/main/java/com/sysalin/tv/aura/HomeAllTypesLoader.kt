/*
 * Loads the movie and series catalogs concurrently, each through its own HomeTypeSafeLoader, which
 * catches its exceptions so one failing kind does not cancel the other.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class HomeAllTypesLoader(
    private val repo: AuraRepository,
    private val movies: MutableState<List<AuraCatalog.Item>>,
    private val series: MutableState<List<AuraCatalog.Item>>,
    private val error: MutableState<String>,
) {
    suspend fun load(scope: CoroutineScope) {
        // joinAll suspends until both kinds have finished or failed.
        listOf("movies", "series").map { kind ->
            scope.launch {
                HomeTypeSafeLoader(kind, repo, movies, series, error).load()
            }
        }.joinAll()
    }
}
