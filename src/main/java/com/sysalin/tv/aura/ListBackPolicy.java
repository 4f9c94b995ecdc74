package com.sysalin.tv.aura;

/** Whether a list still has to be returned to its start, i.e. any position is past the first item. */
public final class ListBackPolicy {
    public static boolean needsStart(int firstCompletelyVisible, int firstVisible,
            int lastVisible) {
        // A list counts as already at its start only when every position is 0 or below.
        return firstCompletelyVisible > 0 || firstVisible > 0 || lastVisible > 0;
    }

    private ListBackPolicy() {}
}
