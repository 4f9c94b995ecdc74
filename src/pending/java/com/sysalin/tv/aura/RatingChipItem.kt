/*
 * Turns an item-based content-type function into an index-based one, applying it to items[index].
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState

/**
 * Shows one chip in a rating filter list; clicking it goes to TmdbExplorerRatingClick with the
 * chip's score and the shared rating state.
 */
class RatingChipItem(private val items: List<Any?>, private val rating: MutableIntState) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Each item must be a Number; any other value makes this cast throw.
        val score = (items[index] as Number).toInt()
        // A score of 0 means any rating; for example, 7 gives "TMDB 7+".
        val label = if (score == 0) "Cualquier puntuación" else "TMDB $score+"
        // The chip shows as selected only when the shared rating equals this score.
        val selected = rating.intValue == score
        val click = TmdbExplorerRatingClick(score, rating)
        Chip(label, selected, null, false, null, click, composer, 0, 28)
    }
}
