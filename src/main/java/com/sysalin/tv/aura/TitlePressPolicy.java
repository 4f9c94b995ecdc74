/*
 * Tracks one button press, reporting a hold at most once and counting a release as a short click
 * only when no hold came in between.
 */
package com.sysalin.tv.aura;

public final class TitlePressPolicy {
    private boolean down;
    private boolean held;
    public boolean press() { if (down) return false; down = true; held = false; return true; }
    public boolean hold() { if (!down || held) return false; held = true; return true; }
    public boolean release() { boolean shortClick = down && !held; cancel(); return shortClick; }
    public void cancel() { down = false; held = false; }
}
