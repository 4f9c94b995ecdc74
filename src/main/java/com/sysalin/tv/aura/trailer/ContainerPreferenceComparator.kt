/*
 * Acts as a tie-breaker after a previous comparator: only when that one reports a tie does it
 * order candidates by containerPreference of their ext.
 */
package com.sysalin.tv.aura.trailer

internal class ContainerPreferenceComparator<T : StreamCandidate>(
    private val previous: Comparator<T>,
    private val extractor: InAppYouTubeExtractor,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        previous.compare(a, b).takeIf { it != 0 }?.let {
            return it
        }
        return compareValues(
            extractor.containerPreference(a.ext),
            extractor.containerPreference(b.ext),
        )
    }
}
