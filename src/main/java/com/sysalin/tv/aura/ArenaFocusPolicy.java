/*
 * Gate checks on focus and playback state: a focused tile may tune only while the overlay is open,
 * no focus change is pending and its URL is not already playing, and the controls shortcut needs a
 * playing signal on that same match.
 */
package com.sysalin.tv.aura;

public final class ArenaFocusPolicy {
    public static boolean mayTune(String tileUrl, String focusedUrl, String playingUrl, boolean overlayOpen, boolean pendingFocus) {
        return overlayOpen && !pendingFocus && tileUrl != null && !tileUrl.isEmpty()
                && tileUrl.equals(focusedUrl) && !tileUrl.equals(playingUrl);
    }

    public static boolean controlsShortcut(String focusedMatchId, String playingMatchId, boolean signalPlaying) {
        return signalPlaying && focusedMatchId != null && !focusedMatchId.isEmpty() && focusedMatchId.equals(playingMatchId);
    }

    private ArenaFocusPolicy() {}
}
