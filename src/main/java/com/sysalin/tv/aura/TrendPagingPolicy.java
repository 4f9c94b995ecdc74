/*
 * Joins screen, row, network and loading flags with the focus position into one decision on
 * fetching more trend rows.
 */
package com.sysalin.tv.aura;

/** Decides when the next page of a trend row should be loaded. */
public final class TrendPagingPolicy {
    private TrendPagingPolicy() {}

    public static boolean shouldLoad(boolean screen, boolean rows, boolean network,
                                     boolean active, boolean continuation,
                                     boolean failure, boolean end, int nextPage,
                                     int previousCount, int focused) {
        int minimumFinal = 6;
        // Beyond the flags, nextPage must be 1–499. A load then happens while fewer than 6 items
        // exist, or once focus reaches the last four, for example with 20 items and focus 16.
        return screen && rows && network && !active && continuation && !failure &&
                !end && nextPage > 0 && nextPage < 500 &&
                (previousCount < minimumFinal ||
                        focused >= previousCount - 4);
    }
}
