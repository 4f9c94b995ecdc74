/*
 * On invoke, makes the captured row the current value of the shared selected state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SelectShelfRowB(private val row: JSONObject, private val selected: MutableState<JSONObject>) : Function0<Unit> {
    override fun invoke() {
        selected.value = row
    }
}
