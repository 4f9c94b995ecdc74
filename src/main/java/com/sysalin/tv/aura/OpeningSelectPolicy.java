package com.sysalin.tv.aura;

/** Consumes the events of the key that opened a screen until that press is over. */
public final class OpeningSelectPolicy {
    private final int key;
    private final long downTime;
    private boolean armed = true;

    public OpeningSelectPolicy(int key, long downTime) { this.key = key; this.downTime = downTime; }

    /**
     * Consumes the opening key until its press is over: a first down of a later press (pressed
     * after downTime) disarms the policy and passes; the up of the opening press disarms it but is
     * still consumed.
     */
    public boolean consume(int keyCode, boolean down, boolean up, int repeat, long pressDownTime) {
        if (!armed || keyCode != key) return false;
        if (down && repeat == 0 && pressDownTime > downTime) { armed = false; return false; }
        if (up) armed = false;
        return true;
    }
}
