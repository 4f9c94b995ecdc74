/*
 * Maps a live channel to one backdrop category string by keyword matching. choose tests the
 * cleaned channel name against the ordered category lists in known, then tests the cleaned source
 * group the same way. Failing both, a local or national test runs on the group alone, and the
 * fallback is "entertainment". List order settles overlaps, so a name with both kids and sports
 * words becomes "kids".
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class LiveBackdropPolicy {
    private LiveBackdropPolicy() {}
    /**
     * Splits accented letters with NFD and drops the marks, lowercases, and turns every run of
     * non-alphanumeric characters into one space, so "Fútbol-TV!" becomes "futbol tv"; null
     * becomes the empty string.
     */
    private static String clean(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
    /**
     * Compiles a new pattern on every call. The word boundaries keep short keys such as "f1" from
     * matching inside "f10".
     */
    private static boolean has(String normalized, String pattern) {
        return Pattern.compile("\\b(?:" + pattern + ")\\b").matcher(normalized).find();
    }
    private static String known(String t) {
        if (has(t, "kids|junior|infantil(?:es)?|ninos|cartoon|nick(?:elodeon|toons)?|baby|boomerang|disney channel")) return "kids";
        if (has(t, "espn[0-9]*|dazn|sports?|deportes?|futbol|formula 1|f1|bein|tudn|tyc|premier league|nba|nfl|mlb")) return "sports";
        if (has(t, "news|noticias|cnn|euronews|noticiero|24 horas")) return "news";
        if (has(t, "music(?:a|ales)?|mtv|vh1|concert|conciertos|rock|mezzo")) return "music";
        if (has(t, "documental(?:es)?|documentary|discovery|nat geo|national geographic|history|animal planet|naturaleza")) return "documentary";
        if (has(t, "cine|cinema|peliculas?|movies?|hbo|cinemax|star cinema|paramount|film|tcm")) return "cinema";
        return null;
    }
    public static String choose(String channelName, String sourceGroup) {
        String cleanChannel = clean(channelName);
        String result = known(cleanChannel);
        if (result != null) return result;
        String cleanGroup = clean(sourceGroup);
        result = known(cleanGroup);
        if (result != null) return result;
        // Local and national words count only in the group, never in the channel name.
        if (has(cleanGroup, "local(?:es)?|nacional(?:es)?|regional(?:es)?|abierta")) return "local";
        return "entertainment";
    }
}
