/*
 * Validates, labels and sizes the player's resize modes; unknown values fall back to fit, so label
 * gives Ajustar for them.
 */
package com.sysalin.tv.aura;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure presentation policy for the player's resize modes. */
public final class PlayerResizePolicy {
    public static final List<String> MODES = Collections.unmodifiableList(Arrays.asList(
            "original", "fit", "fill", "stretch", "zoom125", "zoom150"));

    private PlayerResizePolicy() {}

    public static String valid(String value) { return MODES.contains(value) ? value : "fit"; }
    /**
     * Any argument other than exactly "live", null included, shares the vod key.
     */
    public static String key(String live) { return "resize:" + ("live".equals(live) ? "live" : "vod"); }

    public static String label(String value) {
        switch (valid(value)) {
            case "original": return "Original";
            case "fill": return "Llenar";
            case "stretch": return "Estirar";
            case "zoom125": return "Zoom 125 %";
            case "zoom150": return "Zoom 150 %";
            default: return "Ajustar";
        }
    }

    public static float zoom(String value) {
        // Only the two zoom modes scale; every other value, unknown ones included, gives 1.
        return "zoom125".equals(value) ? 1.25f : "zoom150".equals(value) ? 1.5f : 1f;
    }

    public static float[] original(float mediaWidth, float mediaHeight, float viewWidth, float viewHeight) {
        // Unusable media dimensions yield 0x0, and an unusable view returns the media size
        // unchanged.
        if (!Float.isFinite(mediaWidth) || !Float.isFinite(mediaHeight)
                || mediaWidth <= 0 || mediaHeight <= 0) return new float[]{0, 0};
        if (!Float.isFinite(viewWidth) || !Float.isFinite(viewHeight)
                || viewWidth <= 0 || viewHeight <= 0) return new float[]{mediaWidth, mediaHeight};
        // Shrinks the view box toward the media's size without enlarging it, keeping the view's
        // aspect ratio: media 640x360 in a 1920x1080 view gives scale 1/3 and 640x360; media
        // 4000x1000 gives min(1, 2.08, 0.926) and about 1778x1000.
        float scale = Math.min(1f, Math.min(mediaWidth / viewWidth, mediaHeight / viewHeight));
        return new float[]{viewWidth * scale, viewHeight * scale};
    }
}
