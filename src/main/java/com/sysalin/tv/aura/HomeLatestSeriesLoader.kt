/*
 * Hands the series state's current value and 24 to AuraCatalog.latest on each call.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class HomeLatestSeriesLoader(
    private val series: MutableState<List<AuraCatalog.Item>>,
) {
    fun load() = AuraCatalog.latest(series.value, 24)
}
