/*
 * Clears the focused preview only while it still holds this channel, so a preview that another
 * channel has since set is kept.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import com.sysalin.tv.aura.AuraCatalog.Item

internal class LiveFocusedPreviewClear(
    private val channel: Item,
    private val focusedPreview: MutableState<Item?>,
) : () -> Unit {
    override fun invoke() {
        if (focusedPreview.value?.id == channel.id) {
            focusedPreview.value = null
        }
    }
}
