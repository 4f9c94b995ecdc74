/*
 * Measures letterbox bars in a frame of packed RGB pixels and turns them into scale factors.
 * horizontalBars gives the bar height as a fraction of the frame, using brightMiddle to reject
 * frames whose centre is mostly black. fill turns that fraction into x and y scales.
 */
package com.sysalin.tv.aura;

/** Aspect-preserving crop used to remove baked-in cinemascope bars. */
public final class TrailerCrop {
    private TrailerCrop() {}

    public static float[] fill(float width, float height, float bars) {
        if (!Float.isFinite(width) || width <= 0 || !Float.isFinite(height) || height <= 0) {
            return new float[]{1f, 1f};
        }
        // Bars are capped at 0.24, so 1 - 2·bars stays at least 0.52. For 1920×1080 with bars
        // 0.12, scale is max(1.316, 0.5625) = 1.316 and the result is {2.339, 1.316}.
        float safeBars = Float.isFinite(bars) ? Math.max(0f, Math.min(0.24f, bars)) : 0f;
        float scale = Math.max(1f / (1f - safeBars * 2f), height / width);
        return new float[]{width * scale / height, scale};
    }

    public static float horizontalBars(int[] pixels, int width, int height) {
        if (!brightMiddle(pixels, width, height)) return 0f;
        int maxRows = height / 4;
        int top = 0;
        while (top < maxRows && blackRow(pixels, width, top)) top++;
        int bottom = 0;
        while (bottom < maxRows && blackRow(pixels, width, height - 1 - bottom)) bottom++;
        float threshold = height * 0.025f;
        // For height 720 the cap is 180 rows and the minimum is 18. So top 88 and bottom 90 give
        // 88/720 ≈ 0.122, while runs that reach the cap, are too thin, or differ by more than 18
        // rows give 0.
        if (top < threshold || bottom < threshold || top >= maxRows || bottom >= maxRows) {
            return 0f;
        }
        if (Math.abs(top - bottom) > Math.max(2f, threshold)) return 0f;
        return Math.min(top, bottom) / (float) height;
    }

    public static boolean brightMiddle(int[] pixels, int width, int height) {
        if (pixels == null || width < 16 || height < 16 || (long) width * height > pixels.length) {
            return false;
        }
        int luminous = 0;
        int total = 0;
        for (int y = height / 3; y < height * 2 / 3; y++) {
            for (int x = width / 4; x < width * 3 / 4; x++) {
                total++;
                if (!black(pixels[y * width + x])) luminous++;
            }
        }
        return luminous >= total * 0.45f;
    }

    private static boolean blackRow(int[] pixels, int width, int y) {
        int dark = 0;
        for (int x = 0; x < width; x++) if (black(pixels[y * width + x])) dark++;
        return dark >= width * 0.97f;
    }

    private static boolean black(int color) {
        return ((color >> 16) & 0xff) <= 18 && ((color >> 8) & 0xff) <= 18
                && (color & 0xff) <= 18;
    }
}
