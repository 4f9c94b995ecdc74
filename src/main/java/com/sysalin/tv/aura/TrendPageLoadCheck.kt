/*
 * Answers whether reaching an item index should load another trending page by passing
 * TrendPagingPolicy a fresh read of the shared paging state. pageActive is fixed at construction;
 * every other value is read on each call.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Decides whether the trending list should load its next page when the given index is reached.
internal class TrendPageLoadCheck(
    private val pageActive: Boolean,
    private val loaded: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val more: MutableState<Boolean>,
    private val partial: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val page: MutableIntState,
    private val publicRows: MutableState<List<JSONObject>>,
) : suspend (Int) -> Boolean {
    override suspend fun invoke(index: Int): Boolean {
        // A blank error string counts as no error, and only the row count, not the rows
        // themselves, reaches the policy.
        return TrendPagingPolicy.shouldLoad(
            pageActive,
            true,
            loaded.value,
            busy.value,
            more.value,
            partial.value,
            error.value.isNotBlank(),
            page.intValue,
            publicRows.value.size,
            index,
        )
    }
}
