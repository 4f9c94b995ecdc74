/*
 * Click handler that records its actor as the current choice by writing it into the shared state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class DetailsActorSelect(
    private val actor: FilmPresentation.Actor,
    private val setChoice:MutableState<FilmPresentation.Actor?>
) : () -> Unit {
    
    override fun invoke() {
        setChoice.value = actor
    }
}
