/*
 * Draws one row of a lazy choice list as a full-width chip labelled with the pair's second value;
 * clicking the chip hands that pair to choose.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Suppress("UNCHECKED_CAST")
internal class ChoiceSheetItem(
    private val items: List<Pair<*, *>>,
    private val first: FocusRequester,
    private val choose:(Pair<*, *>) -> Unit
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items and the pair's second value must be a String, or this
        // throws.
        val item = items[index]
            // Only row 0 takes the first focus requester, so focus can be sent to the top row.
            Chip(
                text = item.second as String,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (index == 0)
                            Modifier.focusRequester(first)
                        else
                            Modifier
                    ),
                onClick = remember(choose, item) { ChoiceSheetChoose(choose, item) }
            )
    }
}
