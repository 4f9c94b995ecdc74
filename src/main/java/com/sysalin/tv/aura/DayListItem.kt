/*
 * Renders one chip for each day string, marked selected when it equals the shared day state. The
 * click handler is remembered per day and state, so recomposition reuses it. Clicking writes that
 * day into the state.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DayListItem(
    private val items: List<String>,
    private val dayState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val day = items[i]
        Chip(day, dayState.value == day, onClick = remember(day, dayState) { SelectHistoryDay(day, dayState) })
    }
}
