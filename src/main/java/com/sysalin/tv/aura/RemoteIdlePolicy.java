/*
 * Reports idle once no caller holds the remote and at least 180 has passed since the last recorded
 * event time; only the caller that began can end, and end from any other caller changes nothing.
 */
package com.sysalin.tv.aura;

/** Tracks whether remote input has been quiet long enough for background work. */
public final class RemoteIdlePolicy {
    private Object owner;
    private long lastMove;

    public synchronized void begin(Object caller, long eventTime) {
        owner = caller;
        lastMove = eventTime;
    }

    public synchronized void step(long eventTime) { lastMove = eventTime; }

    public synchronized void end(Object caller, long eventTime) {
        if (owner == caller) {
            owner = null;
            lastMove = eventTime;
        }
    }

    public synchronized boolean idle(long now) {
        return owner == null && now - lastMove >= 180L;
    }
}
