/*
 * Click action that writes the country's key into the country state, then empties the query state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SelectCountryAction(
    private val country: LeagueBrowsePolicy.Country,
    private val countryState: MutableState<String>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        countryState.value = country.key
        queryState.value = ""
    }
}
