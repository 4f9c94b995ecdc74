/*
 * Click handler that, when invoked, writes its captured row JSON object into the shared selected
 * state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SelectShelfRowA(private val row: JSONObject, private val selected: MutableState<JSONObject>) : Function0<Unit> {
    override fun invoke() {
        selected.value = row
    }
}
