/*
 * Moves a channel position by offset with wraparound, so 0 moved by -1 among 5 gives 4; an empty
 * list gives -1.
 */
package com.sysalin.tv.aura;

public final class ChannelQueue {

    private ChannelQueue() {
    }

    public static int move(int current, int offset, int count) {
        if (count <= 0) return -1;
        int position = current >= 0 && current < count ? current : 0;
        return (int) Math.floorMod((long) position + offset, (long) count);
    }
}
