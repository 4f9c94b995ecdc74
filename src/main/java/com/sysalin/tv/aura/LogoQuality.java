/*
 * Scores a logo by its size plus the mean brightness of its mostly opaque pixels, and flags logos
 * too dark or too small to use.
 */
package com.sysalin.tv.aura;

public final class LogoQuality {
    public static int score(int[] pixels, int width, int height) {
        long luminance = 0;
        int count = 0;
        for (int p : pixels) if (p >>> 24 >= 128) { luminance += (((p >> 16) & 255) * 2126 + ((p >> 8) & 255) * 7152 + (p & 255) * 722) / 10_000; count++; }
        // The score is min(512, longer side) + 3 × the mean Rec. 709 luminance (0–255), or -1 if
        // no pixel has alpha ≥ 128. For example, 600×200 at luminance 100 gives 512 + 300 = 812.
        return count == 0 ? -1 : Math.min(512, Math.max(width, height)) + (int) (luminance / count) * 3;
    }
    /**
     * Subtracting the size term asks whether 3 × luminance is under 195 (luminance under 65) or
     * the longer side is under 128. A score of -1 always qualifies.
     */
    public static boolean needsAlternative(int score, int width, int height) { return score - Math.min(512, Math.max(width, height)) < 195 || Math.max(width, height) < 128; }
    private LogoQuality() {}
}
