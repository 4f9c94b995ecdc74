package com.sysalin.tv.aura;

/** Consumes the events of the key that opened a screen until that press is over. */
public final class OpeningSelectPolicy {
    private final int key;
    private final long downTime;
    private boolean armed = true;

    public OpeningSelectPolicy(int key, long downTime) { this.key = key; this.downTime = downTime; }

    /**
     * Consumes the opening key until its first non-repeat up after downTime. A repeating event
     * disarms the policy but is still consumed.
     */
    public boolean consume(int keyCode, boolean up, boolean repeating, int repeat, long eventTime) {
        if (!armed || keyCode != key) return false;
        if (up && repeat == 0 && eventTime > downTime) { armed = false; return false; }
        if (repeating) armed = false;
        return true;
    }
}
