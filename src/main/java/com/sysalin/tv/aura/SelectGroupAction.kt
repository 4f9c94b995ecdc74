package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectGroupAction(
    private val key: String,
    private val groupDelegate: MutableState<String>,
    private val countryDelegate: MutableState<String>,
    private val queryDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Picking a group resets both the country and the search query to empty strings.
     */
    override fun invoke() {
        groupDelegate.value = key
        countryDelegate.value = ""
        queryDelegate.value = ""
    }
}
