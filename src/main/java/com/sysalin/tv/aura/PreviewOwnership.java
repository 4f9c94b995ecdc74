/*
 * Runs one preview session over three callbacks: the first begin or play pauses the original once,
 * each play stops the current candidate before running the new preview, and close stops the
 * candidate and resumes the original only if it was paused and restoring was asked for. After
 * close every call does nothing.
 */
package com.sysalin.tv.aura;

/** Pauses the original player while a preview plays and resumes it on close when asked. */
public final class PreviewOwnership {
    private final Runnable pauseOriginal, stopCandidate, resumeOriginal;
    private boolean started, closed;

    public PreviewOwnership(Runnable pause, Runnable stop, Runnable resume) {
        pauseOriginal = pause; stopCandidate = stop; resumeOriginal = resume;
    }

    public boolean isClosed() { return closed; }

    public void begin() {
        if (!started && !closed) {
            pauseOriginal.run();
            started = true;
        }
    }

    public void play(Runnable preview) {
        if (closed) return;
        begin();
        stopCandidate.run();
        preview.run();
    }

    public void close(boolean restoreIfRequested) {
        if (closed) return;
        closed = true;
        stopCandidate.run();
        if (restoreIfRequested && started) resumeOriginal.run();
    }
}
