/*
 * A no-argument callback that clears firstFolderFocused and previews a league using the same
 * "@league:" key form that LiveLeagueLockAction writes into ui.category.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class LiveLeaguePreviewAction(
    private val league: String,
    private val firstFolderFocused: MutableState<Boolean>,
    private val folderPreview: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        firstFolderFocused.value = false
        folderPreview.value = "@league:$league"
    }
}
