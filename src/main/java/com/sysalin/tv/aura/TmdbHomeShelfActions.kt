package com.sysalin.tv.aura

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** OK on a Home shelf tile: the title becomes the selected one (its public title sheet opens). */
internal class TmdbHomeShelfSelect(private val item: JSONObject, private val selectedState: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { selectedState.value = item }
}

/** "Ver detalles" from a tile's held OK: the same sheet. */
internal class TmdbHomeShelfLongPress(private val item: JSONObject, private val selectedState: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { selectedState.value = item }
}

/** The tile's button: the title's artwork (ShelfArtworkContent). */
internal fun TmdbHomeShelfButtonContent(item: JSONObject): @Composable RowScope.() -> Unit = { ShelfArtworkContent(item) }
