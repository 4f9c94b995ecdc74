/*
 * Renders one chip for each (id, label) pair, marked selected when the id equals the library's
 * current profile id. Clicking runs beforeProfile and then selects that profile.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProfileListItem(
    private val items: List<Pair<String, String>>,
    private val library: AuraLibrary,
    private val beforeProfile: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (id, label) = items[index]
        Chip(label, library.profileId == id, onClick = SelectProfileAction(beforeProfile, library, id))
    }
}
