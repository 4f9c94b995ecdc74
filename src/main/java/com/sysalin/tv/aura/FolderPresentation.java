/*
 * Cleans IPTV folder names for display and picks an icon key for a folder. label drops emoji-like
 * code points and decorative edge punctuation, collapses whitespace, rewrites a few known provider
 * spellings, and recases long all-caps words. icon normalizes the label through ArenaPolicy and
 * tests keyword groups in a fixed priority order.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

/** Sanitizes provider IPTV folder labels for display. */
public final class FolderPresentation {
    public static String label(String raw) {
        // Null, and anything that cleans down to nothing, both yield the default "Canales".
        if (raw == null) return "Canales";
        StringBuilder value = new StringBuilder();
        raw.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            // Remove emoji symbols, variation selectors, joiners and keycap marks, but keep ordinary letters.
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                    || cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D || cp == 0x20E3) return;
            value.appendCodePoint(cp);
        });

        // Edge runs of spaces, pipes, colons and dashes go first, then the renames, e.g. "|
        // D-SPORTS (solo eventos) |" ends as "DSports · Eventos" once spaces are collapsed below.
        String cleaned = value.toString()
                .replaceAll("^[\\s|:—–-]+|[\\s|:—–-]+$", "")
                .replaceAll("\\s+", " ").trim()
                .replaceAll("(?i)\\(\\s*(?:solo\\s+)?eventos\\s*\\)", " · Eventos")
                .replaceAll("(?i)\\bD[- ]?SPORTS\\b", "DSports")
                .replaceAll("(?i)\\bVIX Y FOX ONE\\b", "ViX y FOX One")
                .replaceAll("(?i)\\bL4[- ]LIG[4A]\\b", "LaLiga");

        StringBuilder result = new StringBuilder();
        for (String word : cleaned.split(" ")) {
            if (result.length() > 0) result.append(' ');
            // Only all-caps words longer than four characters are recased, so "CANALES" becomes
            // "Canales" while "HBO" or "ESPN" stay as they are.
            if (word.length() > 4 && word.equals(word.toUpperCase(Locale.ROOT))) {
                result.append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(word.substring(1).toLowerCase(Locale.ROOT));
            } else {
                result.append(word);
            }
        }
        // Collapses the double space left where the Eventos rewrite adds its own leading space.
        String pretty = result.toString().replaceAll("\\s+", " ").trim();
        return pretty.isEmpty() ? "Canales" : pretty;
    }

    /** Picks a display icon for a folder from its label and browse role. */
    public static String icon(String label, String browseRole) {
        // Roles other than tv and event are their own icon.
        if (!browseRole.equals("tv") && !browseRole.equals("event")) return browseRole;
        String folder = ArenaPolicy.normalize(label);
        // Patterns match on the normalized label and run in order, so a label with both baseball
        // and sports words gets baseball; with no match, event becomes clock and tv stays tv.
        if (folder.matches(".*\\b(lmp|lmb|beisbol|baseball)\\b.*")) return "baseball";
        if (folder.matches(".*\\b(sports|deportes|dazn|dsports|d sports|mls|ncaa|liga|laliga|l4 lig4|eventos deportivos|vix y fox one)\\b.*")) {
            return "sport";
        }
        if (folder.matches(".*\\b(news|noticias|cnn)\\b.*")) return "news";
        if (folder.matches(".*\\b(movie|movies|peliculas|cine)\\b.*")) return "movie";
        if (folder.matches(".*\\b(ppv)\\b.*")) return "ppv";
        return browseRole.equals("event") ? "clock" : browseRole;
    }

    private FolderPresentation() {}
}
