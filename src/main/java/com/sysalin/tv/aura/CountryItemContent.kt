/*
 * Renders the country chip at a given index of a lazy list, and a click on it selects that country
 * and clears the search query through a SelectCountryAction.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class CountryItemContent(
    private val items: List<LeagueBrowsePolicy.Country>,
    private val countryState: MutableState<String>,
    private val queryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        Chip(
            c.label(false),
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(c) { SelectCountryAction(c, countryState, queryState) },
        )
    }
}
