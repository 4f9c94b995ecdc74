/*
 * Hands the movie state's current value and 24 to AuraCatalog.latest.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class HomeFreshLoader(
    private val movies: MutableState<List<AuraCatalog.Item>>,
) {
    fun load() = AuraCatalog.latest(movies.value, 24)
}
