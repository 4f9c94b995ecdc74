/*
 * Draws the duration option at a lazy-list index as a Chip tied to shared state.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SurprisePickerDurationItem(private val items: List<Pair<String, String>>, private val durationState: MutableState<String>) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
            // The pair is (stored value, shown label); clicking stores the value.
            val (value, label) = items[index]
    Chip(label, durationState.value == value) { durationState.value = value }
  }
}
