/*
 * Turns remote input flags into player actions without side effects: BACK dismisses a visible
 * overlay before it closes the player, and otherwise the previous-channel action is offered only
 * on live playback with no overlay and both previous and enabled set.
 */
package com.sysalin.tv.aura;

/** Maps remote BACK and D-pad input to player actions. */
public final class PlaybackNavigation {
    private PlaybackNavigation() {}

    public enum Action { DISMISS_OVERLAY, CLOSE_PLAYER, PREVIOUS_CHANNEL, SHOW_CHANNELS, SHOW_OPTIONS, NONE }

    public static Action action(boolean live, boolean previous, boolean overlayVisible, boolean back, boolean enabled) {
        if (back) return overlayVisible ? Action.DISMISS_OVERLAY : Action.CLOSE_PLAYER;
        return live && previous && !overlayVisible && enabled ? Action.PREVIOUS_CHANNEL : Action.NONE;
    }

    public static Action vertical(
            boolean live,
            boolean series,
            boolean overlayVisible,
            boolean up,
            boolean down
    ) {
        if (overlayVisible) return Action.NONE;
        if (live && up) return Action.SHOW_CHANNELS;
        if (live && down) return Action.SHOW_OPTIONS;
        // Live is checked first, so input flagged both live and series gets the live mapping.
        if (series && (up || down)) return Action.SHOW_OPTIONS;
        return Action.NONE;
    }
}
