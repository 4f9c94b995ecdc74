/*
 * Draws one entry of a lazy folder list: the folder at the given index as a row and, under the
 * open PPV folder, one indented row per PPV bucket. Selection is found by comparing each row with
 * category and the shared PPV league. Each row gets a focus action built from the preview state
 * and a select action built from the engine, repository and UI state passed in at construction.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class LiveFolderItemContent(
    private val items: List<LiveFolderPolicy.Group>,
    private val category: String,
    private val ppvState: LiveUiState,
    private val firstFolderFocused: MutableState<Boolean>,
    private val folderPreview: MutableState<String?>,
    private val engine: AuraEngine,
    private val ui: LiveUiState,
    private val adultPending: MutableState<LiveFolderPolicy.Group?>,
    private val lockRevision: MutableIntState,
    private val repo: AuraRepository,
    private val ppvBuckets: State<List<String>>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // Indexes items directly, so index must come from this same list; an out-of-range index
        // throws.
        val group = items[index]
        // The chosen PPV league of the shared live state, read on each composition.
        val currentPpvLeague: String = ppvState.ppvLeague
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            val folderName = FolderPresentation.label(group.label)
            // With category equal to this group's id and a blank league the folder is selected;
            // once a league is set, the folder row loses its highlight.
            val selected = category == group.id && currentPpvLeague.isBlank()
            val folderIconName = FolderPresentation.icon(group.label, group.kind)
            // Remembered per group, so recompositions reuse the focus action until the group
            // changes; the select action is rebuilt on each composition.
            val focusAction: () -> Unit = remember(group) { LiveFolderPreviewAction(group, firstFolderFocused, folderPreview) }
            val selectAction: () -> Unit = LiveChooseFolderAction(group, engine, ui, ppvState, adultPending, lockRevision, repo)
            LiveFolderRow(folderName, selected, folderIconName, onFocus = focusAction, onSelect = selectAction)
            // Bucket rows appear only beneath the currently open folder and only when its kind is
            // ppv.
            if (group.id == category && group.kind == "ppv") {
                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Reading value during composition makes this item recompose when the bucket
                    // list changes.
                    ppvBuckets.value.forEach { bucket ->
                        val bucketName = PpvFolders.label(bucket)
                        val selected = currentPpvLeague == bucket
                        // Focusing a bucket previews its parent group, not the bucket.
                        val focusAction: () -> Unit = remember(group) { LiveSportFolderPreviewAction(group, firstFolderFocused, folderPreview) }
                        val selectAction: () -> Unit = LiveSportBucketAction(bucket, ui, scope, ppvState)
                        LiveFolderRow(bucketName, selected, "ppv", onFocus = focusAction, onSelect = selectAction)
                    }
                }
            }
        }
    }
}
