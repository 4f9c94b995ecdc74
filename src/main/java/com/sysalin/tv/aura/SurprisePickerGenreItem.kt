/*
 * Draws the genre at a lazy-list index as a Chip, selected while the shared state holds it; a
 * click stores it.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SurprisePickerGenreItem(private val items: List<String>, private val genreState: MutableState<String>) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
            val genre = items[index]
    Chip(genre, genreState.value == genre) { genreState.value = genre }
  }
}
