/*
 * Supplies four fixed durations in milliseconds: one set for non-live playback and, for live,
 * either a larger set when buffered or a much smaller one, plus a 60 ms channel settle constant.
 */
package com.sysalin.tv.aura;

public final class PlaybackProfile {
    public static final int CHANNEL_SETTLE_MS = 60;
    public final int minMs, maxMs, startMs, rebufferMs;
    private PlaybackProfile(int min, int max, int start, int rebuffer) {
        minMs = min; maxMs = max; startMs = start; rebufferMs = rebuffer;
    }

    public static PlaybackProfile of(boolean live, boolean buffered) {
        if (!live) return new PlaybackProfile(10_000, 35_000, 750, 2_500);
        return buffered ? new PlaybackProfile(6_000, 25_000, 1_500, 3_500)
                : new PlaybackProfile(1_200, 12_000, 250, 1_000);
    }
}
