/*
 * Renders one chip for each (code, name) pair. A chip is marked selected when its code equals the
 * stored "long_ok" option, read with "audio" as the second argument. Clicking a chip writes that
 * code back as the "long_ok" option.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AudioListItem(
    private val items: List<Pair<String, String>>,
    private val library: AuraLibrary,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (code, name) = items[index]
        Chip(name, library.option("long_ok", "audio") == code) { library.setOption("long_ok", code) }
    }
}
