/*
 * Builds one row of a live channel list and hands it to CinematicChannelRow. Content takes the
 * item at index i and marks it as playing when its id matches the current item. It attaches a
 * focus requester when the id matches recentTarget or returnId, and it adds a preview key handler
 * for filtering. Each callback object is wrapped in remember, so it is rebuilt only when its keys
 * change.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/**
 * One instance holds state shared by all rows, and Content is called once per index.
 */
internal class AuraLiveChannelRow(
private val items: List<AuraCatalog.Item>,
private val current: AuraCatalog.Item?,
private val full: () -> Unit,
private val engine: AuraEngine,
private val visible: State<List<AuraCatalog.Item>>, 
private val category: String,  
private val recentMenu: MutableState<TitleMenuRequest?>,  
private val repo: AuraRepository,  
private val recentTarget: String?,  
private val recentRowFocus: FocusRequester,  
private val returnId: String?,  
private val selected: FocusRequester,
private val scope: CoroutineScope,  
private val ui: LiveUiState,  
private val rowHeight: Dp,  
private val filterFocus: FocusRequester,  
private val firstFolderFocused: MutableState<Boolean>,  
private val folderPreview: MutableState<String?>,  
private val focusedPreview: MutableState<AuraCatalog.Item?>) {
    @Composable fun Content(itemScope: LazyItemScope, i: Int) {
        val item = items[i]
        // The same onActivate object serves as the row's activation and also as the remote options
        // action in the recent category.
        val onActivate = remember(current, item, full, engine, visible) { LiveChannelActivate(current, item, full, engine, visible) }
        var modifier: Modifier = Modifier
        // Only the "@recent" category gets the options menu, which writes its request into
        // recentMenu.
        if (category == "@recent") modifier = modifier.remoteOptions(onActivate, remember(recentMenu, item) { LiveOptionsMenuSelect(item, recentMenu) })
        val playing = current?.id == item.id
        // If an id matches both recentTarget and returnId, the row carries both requesters.
        modifier = modifier.then(if (recentTarget == item.id) Modifier.focusRequester(recentRowFocus) else Modifier)
        modifier = modifier.then(if (returnId == item.id) Modifier.focusRequester(selected) else Modifier)
        modifier = modifier.onPreviewKeyEvent(remember(visible, item, scope, ui) { LiveFilterKeyHandler(item, scope, visible, ui, filterFocus) })
        // The row number is one-based, so index 0 is shown as 1.
        CinematicChannelRow(
            repo, item, playing, modifier, i + 1, rowHeight,
            remember(ui, item) { LiveChannelFocusReset(ui, item, firstFolderFocused, folderPreview, focusedPreview) },
            remember(item) { LiveFocusedPreviewClear(item, focusedPreview) },
            onActivate
        )
    }
}
