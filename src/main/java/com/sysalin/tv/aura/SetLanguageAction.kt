/*
 * Click action that writes its fixed id into the shared language state when invoked.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SetLanguageAction(
    private val id: String,
    private val language: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        language.value = id
    }
}
