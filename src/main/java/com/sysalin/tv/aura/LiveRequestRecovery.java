/*
 * Limits stream reopen attempts after HTTP 403 responses to MAX_REOPENS grants inside any sliding
 * WINDOW_MS span. A separate count of all grants is kept until reset.
 */
package com.sysalin.tv.aura;

import java.util.ArrayDeque;

public final class LiveRequestRecovery {
    public static final int MAX_REOPENS = 2;
    public static final long WINDOW_MS = 60_000;
    private final ArrayDeque<Long> attempts = new ArrayDeque<>();
    private int total;

    public boolean acquire(boolean readyGeneration, boolean retryable, int status, long nowMs) {
        // Only a retryable 403 on a ready generation can be granted.
        if (!retryable || !readyGeneration || status != 403) return false;
        while (!attempts.isEmpty() && nowMs - attempts.peekFirst() >= WINDOW_MS) attempts.removeFirst();
        // For example, grants at 0 and 10_000 ms refuse a request at 59_999. One at 60_000
        // succeeds, because the first grant has aged out.
        if (attempts.size() >= MAX_REOPENS) return false;
        attempts.addLast(nowMs);
        total++;
        return true;
    }

    /**
     * Counts every grant since the last reset, not only those still inside the window.
     */
    public int total() { return total; }

    public void reset() {
        attempts.clear();
        total = 0;
    }
}
