/*
 * Breaks ties from the previous comparator by ascending priority, so a smaller value sorts first.
 */
package com.sysalin.tv.aura.trailer

internal class PriorityComparator<T : StreamCandidate>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        previous.compare(a, b).takeIf { it != 0 }?.let {
            return it
        }
        return compareValues(a.priority, b.priority)
    }
}
