/*
 * Orders leagues by SearchTextPolicy.rank of each name against the query, which is read fresh on
 * every comparison.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class LeagueRankComparator(
    private val queryState: MutableState<String>,
) : Comparator<ArenaLeague> {
    /**
     * compareValues sorts ascending, so lower ranks come first.
     */
    override fun compare(left: ArenaLeague, right: ArenaLeague): Int =
        compareValues(SearchTextPolicy.rank(left.name, queryState.value), SearchTextPolicy.rank(right.name, queryState.value))
}
