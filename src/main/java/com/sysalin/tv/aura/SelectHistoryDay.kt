package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectHistoryDay(private val day: String, private val dayState: MutableState<String>) : () -> Unit {
    /**
     * Setting the state makes composables that read it recompose with day.
     */
    override fun invoke() { dayState.value = day }
}
