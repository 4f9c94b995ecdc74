/*
 * Renders row i of a lazy list as a league folder row whose key is the name prefixed with
 * "@league:". The row shows as selected when the current category equals that key. Focusing the
 * row runs a preview action built from the two focus and preview states. Selecting the row runs a
 * lock action that gets the engine, UI state, lock revision, repository and the second UI state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.LiveItemsContent(
                i: Int,
                items: List<String>,
                category: String,
                firstFolderFocused: androidx.compose.runtime.MutableState<Boolean>,
                folderPreview: androidx.compose.runtime.MutableState<String?>,
                engine: AuraEngine,
                ui: LiveUiState,
                lockRevision: androidx.compose.runtime.MutableIntState,
                repo: AuraRepository,
                ppvState: LiveUiState,
            ) {
                // Throws if i is outside the bounds of items.
                val name = items[i]
                LiveFolderRow(
                    name = name,
                    selected = category == "@league:$name",
                    key = "@league:$name",
                    onFocus = androidx.compose.runtime.remember(name) {
                        LiveLeaguePreviewAction(name, firstFolderFocused, folderPreview)
                    },
                    onSelect = LiveLeagueLockAction(engine, ui, name, lockRevision, repo, ppvState),
                )
            }
