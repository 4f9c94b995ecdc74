/*
 * Runs when a channel gains focus: the folder flag and folder preview are cleared, and the channel
 * becomes both the focused id in ui and the focused preview.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import com.sysalin.tv.aura.AuraCatalog.Item

internal class LiveChannelFocusReset(
    private val ui: LiveUiState,
    private val channel: Item,
    private val firstFolderFocused: MutableState<Boolean>,
    private val folderPreview: MutableState<String?>,
    private val focusedPreview: MutableState<Item?>,
) : () -> Unit {
    override fun invoke() {
        firstFolderFocused.value = false
        folderPreview.value = null
        ui.focusedId = channel.id
        focusedPreview.value = channel
    }
}
