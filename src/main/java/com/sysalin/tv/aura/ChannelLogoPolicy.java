/*
 * Ranks candidate channel logos: a higher score is preferred, and -1 means unusable.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

public final class ChannelLogoPolicy {
    private ChannelLogoPolicy() {
    }

    public static int score(boolean declared, String mime, int width, int height,
                            boolean live, boolean provider) {
        if (!declared || mime == null || width <= 0 || height <= 0) return -1;
        String type = mime.toUpperCase(Locale.ROOT);
        if (!type.equals("PNG") && !type.equals("WEBP")
                && !type.equals("JPEG") && !type.equals("JPG")) return -1;
        // Adds points for live and provider logos, the shorter side capped at 1024, and a bonus
        // for PNG or WEBP. For example, a live provider PNG of 512×256 scores 10,000 + 2,000 + 256
        // + 500 = 12,756.
        return (live ? 10_000 : 0) + (provider ? 2_000 : 0)
                + Math.min(Math.min(width, height), 1024)
                + (type.equals("PNG") || type.equals("WEBP") ? 500 : 0);
    }
}
