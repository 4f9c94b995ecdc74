package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectHistoryDay(private val v: String, private val dayDelegate: MutableState<String>) : () -> Unit {
    /**
     * Setting the state makes composables that read it recompose with v.
     */
    override fun invoke() { dayDelegate.value = v }
}
