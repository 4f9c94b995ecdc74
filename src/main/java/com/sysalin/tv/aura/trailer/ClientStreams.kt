package com.sysalin.tv.aura.trailer

/**
 * Raw stream candidates grouped by their delivery shape: progressive,
 * adaptive video, adaptive audio and HLS manifests.
 */
internal class ClientStreams {
    val progressive = mutableListOf<StreamCandidate>()
    val adaptiveVideo = mutableListOf<StreamCandidate>()
    val adaptiveAudio = mutableListOf<StreamCandidate>()
    /** HLS manifest entries. */
    val manifestUrls = mutableListOf<Triple<String, Int, String>>()

    /**
     * True only when all four groups are empty; a single candidate of any kind makes it false.
     */
    val isEmpty: Boolean
        get() = manifestUrls.isEmpty() && progressive.isEmpty() && adaptiveVideo.isEmpty() && adaptiveAudio.isEmpty()

    /**
     * Whether this group can satisfy a [PlaybackSourceKind]. Adaptive needs at
     * least one video candidate left after [playableVideo] plus an audio candidate.
     */
    fun covers(
        kind: PlaybackSourceKind,
        playableVideo: (List<StreamCandidate>) -> List<StreamCandidate>,
    ): Boolean = when (kind) {
        // Only video passes through the playableVideo filter; audio counts if any exists, since
        // adaptive playback pairs separate video and audio streams and fails without either.
        PlaybackSourceKind.ADAPTIVE -> playableVideo(adaptiveVideo).isNotEmpty() && adaptiveAudio.isNotEmpty()
        PlaybackSourceKind.HLS_MANIFEST -> manifestUrls.isNotEmpty()
        PlaybackSourceKind.PROGRESSIVE -> progressive.isNotEmpty()
    }
}
