/*
 * A no-argument callback that clears firstFolderFocused and then sets folderPreview to the key
 * CountryBackgroundKey.of builds from the folder's country, kind and label.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class LiveFolderPreviewAction(
    private val folder: LiveFolderPolicy.Group,
    private val firstFolderFocused: MutableState<Boolean>,
    private val folderPreview: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        firstFolderFocused.value = false
        folderPreview.value =
            CountryBackgroundKey.of(folder.country, folder.kind, folder.label)
    }
}
