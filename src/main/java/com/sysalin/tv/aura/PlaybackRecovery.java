/*
 * Statuses 400–499 other than 408 and 429 are never recoverable; otherwise only categories 2000,
 * 2001, 2002 and 2004 are. delay doubles from 500 over attempts 0 to 3 and returns -1 outside that
 * range.
 */
package com.sysalin.tv.aura;

/** Retry policy for transient playback-source failures. */
public final class PlaybackRecovery {
    private PlaybackRecovery() {}

    public static boolean recoverable(int category, int status) {
        if (status >= 400 && status < 500 && status != 408 && status != 429) return false;
        return category == 2000 || category == 2001 || category == 2002 || category == 2004;
    }

    public static long delay(int attempt) {
        long[] delays = {500, 1000, 2000, 4000};
        return attempt < 0 || attempt >= delays.length ? -1 : delays[attempt];
    }
}
