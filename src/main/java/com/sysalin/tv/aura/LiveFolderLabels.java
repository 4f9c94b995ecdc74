/*
 * Recognizes Uruguay or Argentina folder names and rewrites their labels and channel names. label
 * returns the raw text unless a country is found. It then gives a sports label, or a general TV
 * label when nothing but country words and punctuation is left.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

public final class LiveFolderLabels {
    private LiveFolderLabels() {}
    public static String country(String raw) {
        String value = raw.toUpperCase(Locale.ROOT);
        // Uruguay is checked first, so text naming both countries yields "URUGUAY".
        if (value.contains("URUGUAY") || value.matches(".*\\bUY\\b.*")) return "URUGUAY";
        if (value.contains("ARGENTINA") || value.matches(".*\\bAR\\b.*")) return "ARGENTINA";
        return "";
    }
    public static String label(String raw) {
        String country = country(raw);
        if (country.isEmpty()) return raw;
        String value = raw.toUpperCase(Locale.ROOT);
        if (value.contains("DEPORT") || value.contains("SPORT")) return "⚽ Deportes";
        // For example, "Uruguay - UY" strips to nothing and gets the general label, while "UY
        // Cine" leaves "CINE" and keeps its raw text.
        String remaining = raw.toUpperCase(Locale.ROOT).replace(country, "").replaceAll("\\b(UY|AR)\\b", "").replaceAll("[^A-Z0-9]", "");
        return remaining.isEmpty() ? "▣ TV general" : raw;
    }
    public static String channel(String name) {
        // Removes only a leading country word followed by one separator, so "UY | Canal 10"
        // becomes "Canal 10".
        return name.replaceFirst("(?i)^\\s*(URUGUAY|ARGENTINA|UY|AR)\\s*[|:—-]\\s*", "").trim();
    }
}
