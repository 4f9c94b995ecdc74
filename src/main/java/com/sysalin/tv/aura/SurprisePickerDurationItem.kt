package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SurprisePickerDurationItem(private val items: List<Pair<String, String>>, private val durationDelegate: MutableState<String>) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
            // Each pair is value then label: the label is shown, the value compared and stored.
            val (v, l) = items[index]
    Chip(l, durationDelegate.value == v) { durationDelegate.value = v }
  }
}
