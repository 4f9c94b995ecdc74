package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectCountryAction(
    private val c: LeagueBrowsePolicy.Country,
    private val countryDelegate: MutableState<String>,
    private val queryDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Picking a country clears the search query but leaves the group unchanged.
     */
    override fun invoke() {
        countryDelegate.value = c.key
        queryDelegate.value = ""
    }
}
