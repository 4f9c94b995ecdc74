/*
 * Click action that writes its fixed id into the shared duration state when invoked.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SetDurationAction(
    private val id: String,
    private val duration: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        duration.value = id
    }
}
