package com.sysalin.tv.aura

import androidx.compose.runtime.State
import com.sysalin.tv.aura.AuraCatalog.Item

// Builds the resume index from the ids of the visible channels, in order.
internal class LiveFocusIndex(private val visible: State<List<Item>>) {
    /**
     * Reads the visible list at call time; an empty list gives an empty index.
     */
    operator fun invoke(): LiveResumePolicy.Index =
        LiveResumePolicy.Index(visible.value.map(Item::id))
}
