/*
 * Focus-change handler that copies the focus flag into shared state and reports the row to
 * highlight while it is focused.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import org.json.JSONObject

internal class MetadataRowsHighlightOnFocus(
    private val highlight: (JSONObject) -> Unit,
    private val row: JSONObject,
    private val logoFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
                    logoFocused.value = state.isFocused
                    // Losing focus only clears the flag, and highlight is not called.
                    if (state.isFocused) highlight(row)
                }
}
