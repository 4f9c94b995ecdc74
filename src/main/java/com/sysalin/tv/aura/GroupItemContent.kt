/*
 * Renders the group chip at a given index of a lazy list from a key and label pair, and shows it
 * as selected while the group state holds that key.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

private class GroupItemContent(
    private val items: List<Pair<String, String>>,
    private val first: FocusRequester,
    private val groupState: MutableState<String>,
    private val countryState: MutableState<String>,
    private val queryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The key drives selection, focus and the click action; the label is only displayed.
        val (key, label) = items[index]
        val selected = groupState.value == key
        // The click action is remembered per key; clicking sets the group and empties both the
        // country and query states.
        Chip(
            label,
            selected,
            // The "america" chip carries the initial focus requester.
            modifier = Modifier.let { base -> if (key == "america") base.focusRequester(first) else base },
            onClick = remember(key) { SelectGroupAction(key, groupState, countryState, queryState) },
        )
    }
}
