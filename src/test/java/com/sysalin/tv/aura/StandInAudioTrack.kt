package com.sysalin.tv.aura

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * A sound card is a device: Robolectric's AudioTrack counts each written frame as played at once, so a player's
 * audio clock runs out of written data after every write and it keeps going back to buffering. This one plays
 * what was written at its sample rate, on the clock, as a device does.
 */
@Implements(AudioTrack::class)
class StandInAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedNs = 0L
    private var at = 0L

    @Implementation override fun play() {
        super.play()
        at = SystemClock.elapsedRealtimeNanos()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtimeNanos()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedNs += now - at
        at = now
        playedNs = minOf(playedNs, super.getPlaybackHeadPosition() * 1_000_000_000L / track.sampleRate)
        return (playedNs * track.sampleRate / 1_000_000_000L).toInt()
    }

    @Implementation override fun flush() {
        super.flush()
        playedNs = 0
    }
}
