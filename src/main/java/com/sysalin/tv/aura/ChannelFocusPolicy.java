/*
 * Decides whether focusing a channel should start playing it.
 */
package com.sysalin.tv.aura;

public final class ChannelFocusPolicy {
    public static final int DWELL_MS = 350;

    private ChannelFocusPolicy() {
    }

    public static boolean canTune(String url, String current, boolean selected, boolean browsing,
                                  boolean blocked, boolean active) {
        // Tuning is refused when the URL is empty or already playing, or when browsing, blocking
        // or an active state applies.
        return url != null && !url.isEmpty() && !url.equals(current)
                && selected && !browsing && !blocked && !active;
    }
}
