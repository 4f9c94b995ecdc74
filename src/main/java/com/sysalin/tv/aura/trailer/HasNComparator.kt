/*
 * Breaks ties from the previous comparator using hasN.
 */
package com.sysalin.tv.aura.trailer

internal class HasNComparator<T : StreamCandidate>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        previous.compare(a, b).takeIf { it != 0 }?.let {
            return it
        }
        // True maps to 1 and false to 0, so ascending order puts hasN candidates last.
        return compareValues(
            if (a.hasN) {
                1
            } else {
                0
            },
            if (b.hasN) {
                1
            } else {
                0
            },
        )
    }
}
