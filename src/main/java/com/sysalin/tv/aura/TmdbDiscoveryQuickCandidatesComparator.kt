/*
 * Orders score–item pairs by score, highest first.
 */
package com.sysalin.tv.aura

private class TmdbDiscoveryQuickCandidatesComparator : Comparator<Pair<Int, AuraCatalog.Item>> {
    override fun compare(a: Pair<Int, AuraCatalog.Item>, b: Pair<Int, AuraCatalog.Item>): Int =
        b.first.compareTo(a.first)
}
