/*
 * Static helpers for matching and filtering catalog titles: accent-free comparison keys, parsing a
 * duration into minutes, duration buckets, and genre and mood checks.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscoveryPolicy {
    public static String normalized(String value) {
        // Strips accents, lowercases, and drops bracketed text and quality or language tags, then
        // removes everything but a-z and 0-9. For example, "Película (2020) HD" becomes
        // "pelicula".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\([^)]*\\)|\\[[^]]*]", " ")
                .replaceAll("\\b(4k|uhd|fhd|hd|sd|latino|dual)\\b", " ")
                .replaceAll("[^a-z0-9]", "");
    }

    public static boolean sameTitle(String a, String b) {
        String left = normalized(a);
        // Two titles that both normalize to empty never match.
        return !left.isEmpty() && left.equals(normalized(b));
    }

    /**
     * H:MM:SS counts hours and minutes, ignoring seconds (1:45:00 gives 105). M:SS gives its first
     * part (95:30 gives 95). Otherwise a leading integer is used ("120 min" gives 120). Null,
     * blank or unparsable input gives 0.
     */
    public static int minutes(String value) {
        try {
            String source = value.trim();
            if (source.matches("[0-9]{1,3}:[0-9]{2}:[0-9]{2}")) {
                String[] parts = source.split(":");
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            }
            if (source.matches("[0-9]{1,3}:[0-9]{2}")) {
                return Integer.parseInt(source.split(":")[0]);
            }
            Matcher matcher = Pattern.compile("^[0-9]+").matcher(source);
            if (matcher.find()) return Integer.parseInt(matcher.group());
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * short is under 90, medium is 90 to 120 inclusive, and any other range name means over 120.
     * An unknown duration (0 or less) fails every bucket except any.
     */
    public static boolean duration(int value, String range) {
        if (range.equals("any")) return true;
        if (value <= 0) return false;
        if (range.equals("short")) return value < 90;
        if (range.equals("medium")) return value >= 90 && value <= 120;
        return value > 120;
    }

    public static boolean genre(String title, String selected, String mood) {
        String text = normalized(title);
        if (!selected.equals("Todos") && !text.contains(normalized(selected))) return false;
        switch (mood) {
            case "Adrenalina": return text.contains("accion") || text.contains("aventura") || text.contains("suspense");
            case "Emocionarme": return text.contains("drama") || text.contains("romance");
            case "Reír": return text.contains("comedia");
            default: return true;
        }
    }

    private DiscoveryPolicy() {}
}
