/*
 * Breaks ties from the previous comparator by favouring default audio tracks.
 */
package com.sysalin.tv.aura.trailer

internal class DefaultAudioFirstComparator<T : StreamCandidate>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        previous.compare(a, b).takeIf { it != 0 }?.let {
            return it
        }
        // Default tracks rank 0 and others rank 1, so ascending order lists defaults first.
        return compareValues(
            if (a.isDefaultAudioTrack) {
                0
            } else {
                1
            },
            if (b.isDefaultAudioTrack) {
                0
            } else {
                1
            },
        )
    }
}
