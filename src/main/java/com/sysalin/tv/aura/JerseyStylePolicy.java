/*
 * Supplies jersey colors: a fixed table of kit colors keyed by country code, a dominant-color
 * picker for badge pixels, and a readable foreground for any background. Country strings become
 * codes through CountryWordmarkPolicy.code, so primary and national depend on what that method
 * recognizes. The table is filled once in the static initializer and only read afterwards.
 */
package com.sysalin.tv.aura;

import java.util.HashMap;
import java.util.Map;

/** Maps a country code to a typical national-team kit color. */
public final class JerseyStylePolicy {
    /**
     * ARGB ints with full alpha; several codes share one color.
     */
    private static final Map<String, Integer> COLORS = new HashMap<>();
    static {
        add("UY AR", 0xFF87CEEB); add("BR CO EC", 0xFFFFD438); add("MX NG DZ SA", 0xFF116B45);
        add("FR IT", 0xFF183F98); add("US", 0xFF152C55); add("GB-SCT", 0xFF183864);
        add("NL", 0xFFED681D); add("DE NZ", 0xFFEEEEEA); add("HR", 0xFFDD303D);
        add("ES PT CL PE PA CA GB-ENG NO CH AT CZ TR MA TN EG KR", 0xFFB72236);
        add("BE", 0xFF9B2539); add("JP", 0xFF1C439E); add("SE", 0xFFFFD438);
        add("AU", 0xFFE5BD35); add("PY", 0xFFB9283C); add("SN IR", 0xFFE8EDE4);
        add("CI", 0xFFF07822); add("GH", 0xFFECECE5); add("ZA", 0xFFE8C932);
        add("BA", 0xFF244A9B); add("QA", 0xFF7B2943); add("HT", 0xFF2343A1);
        add("CW", 0xFF2375C4); add("CV", 0xFF1D4EAC); add("IQ", 0xFF16804C);
        add("JO", 0xFFA72836); add("CD", 0xFF4BA8D0); add("UZ", 0xFFEEEEEA);
    }
    /**
     * Splits a space-separated code list; a code added again would take the later color.
     */
    private static void add(String codes, int color) { for (String code : codes.split(" ")) COLORS.put(code, color); }

    public static int primary(String country) {
        // Countries with no code, or a code not in the table, get the shared default color.
        return COLORS.getOrDefault(CountryWordmarkPolicy.code(country), 0xFF23465B);
    }

    public static boolean national(String country) { return !CountryWordmarkPolicy.code(country).isEmpty(); }

    /**
     * Returns the first of selected, then alternative, that is an absolute http(s) URL, else "".
     */
    public static String badge(String selected, String alternative) {
        for (String value : new String[]{selected, alternative}) {
            if (value != null && (value.startsWith("https://") || value.startsWith("http://"))) return value;
        }
        return "";
    }

    /** Returns the most common saturated, opaque color bucket, or the fallback if all pixels are muted. */
    public static int dominant(int[] pixels, int fallback) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = fallback; int bestCount = 0;
        for (int pixel : pixels) {
            // Pixels are ARGB; alpha under 180 is skipped as mostly transparent.
            int alpha = pixel >>> 24;
            if (alpha < 180) continue;
            int red = (pixel >> 16) & 255, green = (pixel >> 8) & 255, blue = pixel & 255;
            int maximum = Math.max(red, Math.max(green, blue)), minimum = Math.min(red, Math.min(green, blue));
            // Skips dark pixels (brightest channel under 45) and greyish ones (channel spread
            // under 35).
            if (maximum < 45 || maximum - minimum < 35) continue;
            // Quantize to make adjacent anti-aliased colors vote together.
            int bucket = 0xFF000000 | ((red / 32) * 32 + 16) << 16 | ((green / 32) * 32 + 16) << 8
                    | ((blue / 32) * 32 + 16);
            // Each channel maps to the centre of its 32-wide band, e.g. red 200 becomes 208. Only
            // a strictly larger count replaces best, so ties keep the bucket that got there first;
            // an empty or fully muted array returns fallback.
            int count = counts.getOrDefault(bucket, 0) + 1; counts.put(bucket, count);
            if (count > bestCount) { best = bucket; bestCount = count; }
        }
        return best;
    }

    public static int foreground(int background) {
        int red = (background >> 16) & 255, green = (background >> 8) & 255, blue = background & 255;
        // Weighted channel sum on the 0–255 scale; above 150 gets the dark text color, e.g. yellow
        // 0xFFFFFF00 scores about 237, while lower scores get the light one.
        double luminance = red * 0.2126 + green * 0.7152 + blue * 0.0722;
        return luminance > 150d ? 0xFF10233A : 0xFFF8F8F4;
    }

    private JerseyStylePolicy() {}
}
