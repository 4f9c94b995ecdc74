/*
 * Wraps InAppYouTubeExtractor.playableVideo as a function value, passing the list straight
 * through.
 */
package com.sysalin.tv.aura.trailer

internal class PlayableVideoFilter(private val receiver: InAppYouTubeExtractor) :
    (List<StreamCandidate>) -> List<StreamCandidate> {
    override fun invoke(p1: List<StreamCandidate>): List<StreamCandidate> = receiver.playableVideo(p1)
}
