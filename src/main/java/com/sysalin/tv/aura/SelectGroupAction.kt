/*
 * Click action that switches to a new group and resets the country and query states to empty.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectGroupAction(
    private val key: String,
    private val groupState: MutableState<String>,
    private val countryState: MutableState<String>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        groupState.value = key
        // Clearing the country means no country from the previous group stays selected.
        countryState.value = ""
        queryState.value = ""
    }
}
