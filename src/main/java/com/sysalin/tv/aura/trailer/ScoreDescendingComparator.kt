/*
 * Breaks ties from the previous comparator by score, highest first.
 */
package com.sysalin.tv.aura.trailer

internal class ScoreDescendingComparator<T : StreamCandidate>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        previous.compare(a, b).takeIf { it != 0 }?.let {
            return it
        }
        // Passing b before a reverses the order.
        return compareValues(b.score, a.score)
    }
}
