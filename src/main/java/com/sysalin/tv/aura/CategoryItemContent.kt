/*
 * Renders one category row of a lazy list as a focusable, clickable line with the category name
 * and an on/off switch. The row reads the set of disabled category ids stored for its type in the
 * shared choices map. Clicking anywhere on the row runs the handler built by
 * PreferencesFolderToggle. The switch only displays the state, so the row click is the only way to
 * change it.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One instance serves every index of a single list, so items must be the same list the lazy list
 * was sized from.
 */
class CategoryItemContent(
    private val items: List<AuraCatalog.Category>,
    private val type: String,
    private val choices: MutableState<Map<String, Set<String>>>,
    private val message: MutableState<String>
) {
    /**
     * An index outside items throws from the list lookup.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val category = items[index]
        // A type with no entry yields an empty set, so every category shows as on; for example,
        // with {"live": {"7"}} and type "live", category "7" shows off. The focused flag drives
        // the white 2dp border.
        val disabled = choices.value[type] ?: emptySet(); val focused = remember { mutableStateOf(false) }
        // A category is switched on unless its id is in the type's disabled set; each line remains vertically centered.
        Row(Modifier.fillMaxWidth().padding(2.dp).onFocusChanged { focused.value = it.isFocused }.border(if (focused.value) 2.dp else 0.dp, if (focused.value) Color.White else Color.Transparent, Round).clip(Round).background(Ink.copy(0.72f)).clickable(onClick = remember(choices, type, disabled, category) { PreferencesFolderToggle(type, disabled, category, choices, message) }).padding(5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Txt(category.name, 12, modifier = Modifier.weight(1f), maxLines = 2); Switch(checked = category.id !in disabled, onCheckedChange = null) }
    }
}
