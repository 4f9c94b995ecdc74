/*
 * Text and timing rules: normalize folds text to accent-free lowercase words and rewrites a few
 * club and league spellings, and matches, channelKey and sameChannel build on it for searching and
 * collapsing duplicate channel rows. canAutoplay and liveFresh check millisecond timestamps
 * against time windows.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

public final class ArenaPolicy {
    /** Normalize for local substring comparisons. */
    public static String normalize(String value) {
        // Accents are removed by NFD plus mark stripping before punctuation collapses to single
        // spaces, so the rewrites see plain words: "Man. Utd" becomes "man utd" and then
        // "manchester united".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ")
                .replaceAll("\\bbarca\\b", "barcelona")
                .replaceAll("\\bman(?:chester)? (?:utd|united)\\b", "manchester united")
                .replaceAll("\\bman city\\b", "manchester city")
                // Map common abbreviations to full names.
                .replaceAll("\\binter milan\\b", "inter")
                .replaceAll("\\batletico de madrid\\b", "atletico madrid")
                .replaceAll("\\b(?:psg|paris sg)\\b", "paris saint germain")
                .replaceAll("\\b(?:laliga|liga espanola)\\b", "la liga")
                .replaceAll("\\bmexican primera league\\b", "liga mx");
    }

    /** Word-order insensitive match for short user queries. */
    public static boolean matches(String value, String query) {
        final String normalized = normalize(value);
        final String needle = normalize(query);
        if (needle.isEmpty()) return true;
        // Each query word other than "vs" and "v" must appear as a substring, so "madrid vs barca"
        // matches "Barcelona - Real Madrid"; a query of only "vs" matches everything.
        return Arrays.stream(needle.split(" "))
                .filter(part -> !part.equals("vs") && !part.equals("v"))
                .allMatch(normalized::contains);
    }

    /** Strip quality/region/backup noise so equivalent IPTV rows collapse together. */
    public static String channelKey(String name) {
        // Example: "ESPN2 HD" and "ESPN 2 MX" both reduce to "espn 2" once tag and region words
        // are removed and letters are split from digits.
        return normalize(name)
                .replaceAll("\\b(?:sd|hd|fhd|uhd|4k|8k|hevc|h265|1080p|720p|backup|opcion)\\b", "")
                .replaceAll("\\b(?:us|usa|mx|mexico|es|espana|ar|argentina|uk|gb|br|cl|co|uy|pe|pt)\\b", "")
                .replaceAll("([a-z])([0-9])", "$1 $2")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public static boolean sameChannel(String a, String b) {
        final String ka = channelKey(a), kb = channelKey(b);
        // Names made only of tags, like "HD" and "SD", give empty keys and never count as the same
        // channel.
        return !ka.isEmpty() && ka.equals(kb);
    }

    /** Autoplay only within a bounded window around the guide's start and end times. */
    public static boolean canAutoplay(boolean live, long start, long end, long now, boolean metadataUnchanged) {
        // In hours, now must be under 8 after start, at least end minus 3 and under end plus 8, so
        // a 20:00–22:00 event qualifies from 20:00 up to but not including 04:00.
        return metadataUnchanged && live && start > 0 && now >= start && now - start < 8 * 3_600_000L
                && end > 0 && now >= end - 3 * 3_600_000L
                && now < end + 8 * 3_600_000L;
    }

    public static boolean liveFresh(long updatedAt, long now) {
        // Live data stays fresh for five minutes; a zero or future timestamp is never fresh.
        return updatedAt > 0 && now >= updatedAt && now - updatedAt <= 5 * 60_000L;
    }

    private ArenaPolicy() {}
}
