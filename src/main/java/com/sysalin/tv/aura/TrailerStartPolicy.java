/*
 * A trailer may start only with an 11-character id of letters, digits, "_" or "-", support, a
 * preview or hover owner, an armed hover plus an armed preview or a changed hover, and nothing
 * pending or preparing.
 */
package com.sysalin.tv.aura;

public final class TrailerStartPolicy {
    private TrailerStartPolicy() {}

    public static boolean canStart(String youtubeId, boolean supported,
                                   boolean previewOwner, boolean hoverOwner,
                                   boolean hoverArmed, boolean previewArmed,
                                   boolean hoverChanged, boolean timerPending,
                                   boolean preparing) {
        return youtubeId != null && youtubeId.matches("[a-zA-Z0-9_-]{11}") &&
                supported && (previewOwner || hoverOwner) &&
                hoverArmed && (previewArmed || hoverChanged) && !timerPending && !preparing;
    }
}
