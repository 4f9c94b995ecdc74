/*
 * Works like the folder preview but always passes "sport" as the kind when building the background
 * key, so folder.kind plays no part, and clears firstFolderFocused first.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class LiveSportFolderPreviewAction(
    private val folder: LiveFolderPolicy.Group,
    private val firstFolderFocused: MutableState<Boolean>,
    private val folderPreview: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        firstFolderFocused.value = false
        folderPreview.value =
            CountryBackgroundKey.of(folder.country, "sport", folder.label)
    }
}
