/*
 * Indexes local movie and series items by normalized title and by TMDB id, then answers which
 * items correspond to a TMDB result body. The constructor fills two maps keyed as "type:key", and
 * candidates reads them. The static year, normalize and type helpers are also called by the title
 * policies, so titles are compared the same way in each of them. verified checks a link whose TMDB
 * id is already known, without using the maps.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deterministic lookup table from local Aura records to TMDB metadata.
 *
 * Title-only matches are constrained to the same catalog/media type and, when
 * the local title carries a four-digit year, to the same release year.  Direct
 * TMDB-ID matches are collected before title matches.
 */
public final class TmdbCatalogIndex {
    /**
     * Captures a year from 1900 to 2099, either inside parentheses or square brackets anywhere, or
     * after whitespace at the very end; group 1 or 2 holds it depending on the form.
     */
    private static final Pattern YEAR = java.util.regex.Pattern.compile(
            "(?:\\(|\\[)((?:19|20)\\d{2})(?:\\)|\\])|\\s((?:19|20)\\d{2})\\s*$");
    /**
     * Has no case-insensitive flag, so normalize lowercases before applying it.
     */
    private static final Pattern QUALITY = java.util.regex.Pattern.compile(
            "\\b(4k|uhd|fhd|hd|sd|latino|castellano|dual)\\b");
    /**
     * Lists, because several items may share a title or a TMDB id.
     */
    private final Map<String, List<AuraCatalog.Item>> names = new HashMap<>();
    private final Map<String, List<AuraCatalog.Item>> ids = new HashMap<>();

    public TmdbCatalogIndex(List<AuraCatalog.Item> items) {
        for (AuraCatalog.Item item : items) {
            if (!item.type.equals("movies") &&
                    !item.type.equals("series")) {
                continue;
            }
            String title = normalize(item.title);
            if (!title.isEmpty()) names.computeIfAbsent(item.type + ":" + title,
                    unused -> new ArrayList<>()).add(item);
            if (!item.tmdbId.isEmpty()) {
                ids.computeIfAbsent(item.type + ":" + item.tmdbId,
                        unused -> new ArrayList<>()).add(item);
            }
        }
    }

    public List<AuraCatalog.Item> candidates(JSONObject body, String fallback) {
        String type = type(body, fallback);
        String tmdb = body.optString("id");
        // An unknown media type, an id that is not a positive integer, or an adult result gives no
        // candidates.
        if (type.isEmpty() || !tmdb.matches("[1-9][0-9]*") ||
                body.optBoolean("adult")) {
            return Collections.emptyList();
        }
        // Keyed by item id, so an item reached both by id and by title appears once; insertion
        // order puts id matches first.
        Map<String, AuraCatalog.Item> unique =
                new LinkedHashMap<>();
        for (AuraCatalog.Item item :
                ids.getOrDefault(type + ":" + tmdb, Collections.emptyList())) {
            unique.put(item.id, item);
        }
        String date = body.optString(type.equals("movies")
                ? "release_date" : "first_air_date");
        List<String> aliases = new ArrayList<>();
        for (String key : Arrays.asList("title", "original_title",
                "name", "original_name")) {
            aliases.add(body.optString(key));
        }
        JSONArray localized = body.optJSONArray("_search_aliases");
        for (int i = 0; localized != null && i < localized.length(); i++) {
            aliases.add(localized.optString(i));
        }
        for (String alias : aliases) {
            String key = normalize(alias);
            if (key.isEmpty()) continue;
            for (AuraCatalog.Item item : names.getOrDefault(
                    type + ":" + key, Collections.emptyList())) {
                if (!item.tmdbId.isEmpty() && !item.tmdbId.equals(tmdb)) {
                    continue;
                }
                String year = year(item.title);
                // A yearless local title passes; "Heat (1995)" passes only for a date starting
                // with "1995".
                if (year.isEmpty() || date.startsWith(year)) {
                    unique.put(item.id, item);
                }
            }
        }
        return new ArrayList<>(unique.values());
    }

    public static String year(String title) {
        // Quality words are blanked first, so in "Alien 1979 4K" the year ends the trimmed string
        // and matches the trailing form.
        String cleaned = title.replaceAll("(?i)\\b(4k|uhd|fhd|hd|sd|latino|castellano|dual)\\b", " ").trim();
        Matcher matcher = YEAR.matcher(cleaned);
        String value = "";
        while (matcher.find()) value = matcher.group(matcher.group(1) != null ? 1 : 2);
        return value;
    }

    public static String normalize(String title) {
        // Worked example: "EN | Amélie (2001) HD" loses its prefix, then its accent, case and
        // quality word, then the bracketed year and every non-letter, non-digit character, ending
        // as "amelie".
        String value = java.util.regex.Pattern.compile("(?i)^\\s*(?:(?:EN|ENG|ENGLISH)\\s*[|:·★☆⭐-]\ufe0f?\\s*)+").matcher(title).replaceFirst("");
        value = Normalizer.normalize(
                value, Normalizer.Form.NFD);
        value = MARKS.matcher(value)
                .replaceAll("");
        value = QUALITY.matcher(value.toLowerCase(Locale.ROOT)).replaceAll(" ");
        value = BRACKETS.matcher(value).replaceAll(" ");
        // Bracketed years are already gone here; this removes a bare trailing year such as "heat
        // 1995".
        value = END_YEAR.matcher(value).replaceAll(" ");
        return OTHER.matcher(value).replaceAll("");
    }

    public static String type(JSONObject body, String fallback) {
        // The fallback applies only when media_type is absent; any value other than "movie" or
        // "tv" maps to the empty string.
        String mediaType = body.optString("media_type", fallback);
        if (mediaType.equals("movie")) return "movies";
        return mediaType.equals("tv") ? "series" : "";
    }

    public static boolean verified(JSONObject body, AuraCatalog.Item item,
                                   String tmdbId, String fallbackType) {
        return tmdbId != null && tmdbId.matches("[1-9][0-9]*") &&
                tmdbId.equals(body.optString("id")) &&
                item.type.equals(type(body, fallbackType)) &&
                !body.optBoolean("adult") &&
                (item.tmdbId.isEmpty() || item.tmdbId.equals(tmdbId));
    }

    private static final Pattern MARKS =
            java.util.regex.Pattern.compile("\\p{M}");
    private static final Pattern BRACKETS =
            java.util.regex.Pattern.compile("\\([^)]*\\)|\\[[^]]*]");
    private static final Pattern END_YEAR =
            java.util.regex.Pattern.compile("\\s(?:19|20)\\d{2}\\s*$");
    private static final Pattern OTHER =
            java.util.regex.Pattern.compile("[^\\p{L}\\p{N}]");
}
