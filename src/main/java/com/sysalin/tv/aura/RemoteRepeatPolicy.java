/*
 * Tracks which key is held and since when, with 0 meaning none; interval shortens the repeat from
 * 120 to 80 after 700 elapsed and to 50 after 1600.
 */
package com.sysalin.tv.aura;

/** Pure timing for held D-Pad movement. */
public final class RemoteRepeatPolicy {
    private int key;
    private long started;

    public boolean press(int repeatKey, long now, int unused) {
        // Pressing the held key again keeps the original start, so the interval keeps speeding up
        // while held.
        if (key == repeatKey) return false;
        key = repeatKey;
        started = now;
        return true;
    }

    public boolean release(int repeatKey) {
        // A release of some other key leaves the held key's timing running.
        if (key != repeatKey) return false;
        stop();
        return true;
    }

    public void stop() { key = 0; started = 0; }
    public int key() { return key; }
    public long elapsed(long now) { return Math.max(0, now - started); }

    public static long interval(long elapsed) {
        return elapsed >= 1_600 ? 50 : elapsed >= 700 ? 80 : 120;
    }

    public static int pageSteps() { return 6; }
}
