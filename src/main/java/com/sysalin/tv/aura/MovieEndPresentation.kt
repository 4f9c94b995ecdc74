/*
 * Suspends to fetch the repository's presentation JSON for the item selected when it is invoked.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MovieEndPresentation(
    private val repository: AuraRepository,
    private val selected: MutableState<AuraCatalog.Item>
) {
    suspend operator fun invoke(): JSONObject =
        repository.presentation(selected.value)
}
