package com.sysalin.tv.aura

import androidx.compose.runtime.Composable

/**
 * Renders the entry at index i of items as a league folder row.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.LiveItemsContent(
                i: Int,
                items: List<String>,
                category: String,
                firstFolderFocused: androidx.compose.runtime.MutableState<Boolean>,
                folderPreview: androidx.compose.runtime.MutableState<String?>,
                engine: AuraEngine,
                ui: LiveUiState,
                lockRevision: androidx.compose.runtime.MutableIntState,
                repo: AuraRepository,
                ppvLeague: LiveUiState,
            ) {
                val name = items[i]
                // Selected when category equals this row's key, "@league:" plus the name.
                LiveFolderRow(
                    name = name,
                    selected = category == "@league:$name",
                    key = "@league:$name",
                    onFocused = androidx.compose.runtime.remember(name) {
                        liveFolderRowFocus(name, firstFolderFocused, folderPreview)
                    },
                    onClick = liveFolderRowOpen(engine, ui, name, lockRevision, repo, ppvLeague),
                )
            }
