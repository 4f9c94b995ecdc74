package com.sysalin.tv.aura;

public final class ArenaPreviewLayout {
    /**
     * Keep three rows plus two 7dp gaps inside the reserved tile height.
     * Cells may shrink on very short screens but never grow past available space.
     */
    public static float cellHeight(float tileHeight) {
        // For a tile height of 300: exactFit is 95.3 and 0.86 of it is 82, giving 82. For a height
        // of 80: exactFit is 22 and the floor of 64 is capped back down to 22.
        final float exactFit = Math.max(0f, (tileHeight - 14f) / 3f);
        return Math.min(exactFit, Math.max(64f, exactFit * 0.86f));
    }

    public static float widthAfterDetails(float maxWidth, float availableHeight, float detailsHeight, float spacing) {
        // 16:9 width for the remaining space, capped at the max width.
        return Math.max(0f, Math.min(maxWidth, Math.max(0f, availableHeight - detailsHeight - spacing) * 16f / 9f));
    }

    private ArenaPreviewLayout() {}
}
