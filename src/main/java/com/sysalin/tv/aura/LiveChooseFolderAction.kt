/*
 * Adapts a folder choice to a no-argument callback; invoking it does nothing but forward the
 * captured folder, engine, UI states, adult-pending slot, lock counter and repository to
 * chooseFolder.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LiveChooseFolderAction(
    private val folder: LiveFolderPolicy.Group,
    private val engine: AuraEngine,
    private val ui: LiveUiState,
    private val ppvState: LiveUiState,
    private val adultPending: MutableState<LiveFolderPolicy.Group?>,
    private val lockRevision: MutableIntState,
    private val repo: AuraRepository,
) : () -> Unit {
    override fun invoke() {
        chooseFolder(engine, ui, ppvState, adultPending, lockRevision, repo, folder)
    }
}
