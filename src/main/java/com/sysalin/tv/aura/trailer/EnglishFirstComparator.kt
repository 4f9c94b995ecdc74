/*
 * Ranks English audio ahead of other languages and, having no previous comparator, can only begin
 * a chain.
 */
package com.sysalin.tv.aura.trailer

import java.util.Locale

internal class EnglishFirstComparator<T : StreamCandidate> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val rankA =
            if (a.audioLanguage.lowercase(Locale.ROOT).substringBefore("-") == "en") {
                0
            } else {
                1
            }
        val rankB =
            if (b.audioLanguage.lowercase(Locale.ROOT).substringBefore("-") == "en") {
                0
            } else {
                1
            }
        return compareValues(rankA, rankB)
    }
}
