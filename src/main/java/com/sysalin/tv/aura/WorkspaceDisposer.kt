/*
 * On disposal, closes the repository of every account workspace, then empties the map.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class WorkspaceDisposer(
    private val workspaces: MutableMap<Int, AccountWorkspace>,
) : DisposableEffectResult {

    override fun dispose() {
        workspaces.values.forEach { it.repo.close() }
        workspaces.clear()
    }

}
