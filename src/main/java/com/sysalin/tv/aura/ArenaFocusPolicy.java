package com.sysalin.tv.aura;

public final class ArenaFocusPolicy {
    /**
     * Tune only the focused tile while the overlay is open, never the one already playing, and not
     * while a focus change is pending.
     */
    public static boolean mayTune(String tileUrl, String focusedUrl, String playingUrl, boolean overlayOpen, boolean pendingFocus) {
        return overlayOpen && !pendingFocus && tileUrl != null && !tileUrl.isEmpty()
                && tileUrl.equals(focusedUrl) && !tileUrl.equals(playingUrl);
    }

    public static boolean controlsShortcut(String tileUrl, String openedFromUrl, boolean overlayOpen) {
        return overlayOpen && tileUrl != null && !tileUrl.isEmpty() && tileUrl.equals(openedFromUrl);
    }

    private ArenaFocusPolicy() {}
}
