package com.sysalin.tv.aura;

/** Clamps seek targets to the media duration. */
public final class TransportPolicy {
    private TransportPolicy() {}

    public static long target(long position, long duration, long delta) {
        // -1 means no target, because the duration is unknown or not positive.
        if (duration <= 0) return -1;
        long base = Math.max(0, position);
        long moved;
        try {
            moved = Math.addExact(base, delta);
        } catch (ArithmeticException unused) {
            // A huge positive scrub represents "the end"; a negative underflow
            // represents "the beginning".
            moved = delta > 0 ? duration : 0;
        }
        // Example: position 5000, duration 60000, delta -10000 gives 0. Delta +70000 gives 60000.
        return Math.max(0, Math.min(duration, moved));
    }
}
