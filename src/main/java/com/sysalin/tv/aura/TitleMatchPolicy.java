/*
 * Scores how closely a TMDB movie or TV result, given as a JSON body, corresponds to a local
 * catalog item. Query reads the body once into its media type, release date and two sets of title
 * keys taken from the four title fields and the "_search_aliases" array. rank then compares one
 * item against those keys, so a caller ranking many items can reuse one Query. Scores run from 3
 * for a shared TMDB id, through 2 and 1 for title matches weighed by year, down to 0.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TitleMatchPolicy {
    /**
     * Removes a run of leading Spanish or English articles, each followed by whitespace. The
     * pattern is lowercase-only, so candidateName lowercases first; a bare "La" with no following
     * space is kept.
     */
    private static final Pattern LEADING = java.util.regex.Pattern.compile(
            "^(?:(?:en|el|la|los|las|un|una|the|a|an)\\s+)+");
    private TitleMatchPolicy() {}

    public static final class Query {
        private final String type;
        private final String id;
        private final String date;
        /**
         * False for adult results or for ids that are not a positive integer without leading
         * zeros; rank then returns 0 for every item.
         */
        private final boolean usable;
        private final Set<String> names = new HashSet<>();
        /**
         * Article-free keys only, kept when at least 8 characters long, so short titles cannot
         * match once their article is gone.
         */
        private final Set<String> candidates = new HashSet<>();

        public Query(JSONObject body) {
            type = TmdbCatalogIndex.type(body, "movie");
            id = body.optString("id");
            date = body.optString(type.equals("movies")
                    ? "release_date" : "first_air_date");
            usable = !body.optBoolean("adult") &&
                    id.matches("[1-9][0-9]*");
            for (String field : Arrays.asList("title", "original_title",
                    "name", "original_name")) {
                String value = TmdbCatalogIndex.normalize(body.optString(field));
                if (!value.isEmpty()) names.add(value);
                String candidate = candidateName(body.optString(field));
                if (candidate.length() >= 8) candidates.add(candidate);
            }
            JSONArray aliases = body.optJSONArray("_search_aliases");
            for (int i = 0; aliases != null && i < aliases.length(); i++) {
                String value = aliases.optString(i);
                String normalized = TmdbCatalogIndex.normalize(value);
                if (!normalized.isEmpty()) names.add(normalized);
                String candidate = candidateName(value);
                if (candidate.length() >= 8) candidates.add(candidate);
            }
        }

        public int rank(AuraCatalog.Item item, String tmdbId, String canonical) {
            if (!usable || !item.type.equals(type)) return 0;
            if (id.equals(tmdbId) || id.equals(item.tmdbId)) return 3;
            // If either side carries a TMDB id other than this one, titles are never consulted, so
            // only unlinked items can match by name.
            if ((tmdbId != null && !tmdbId.isEmpty()) || !item.tmdbId.isEmpty()) {
                return 0;
            }
            boolean exact = names.contains(TmdbCatalogIndex.normalize(item.title)) ||
                    (canonical != null && names.contains(TmdbCatalogIndex.normalize(canonical)));
            boolean accentAware = candidates.contains(candidateName(item.title)) ||
                    (canonical != null && candidates.contains(candidateName(canonical)));
            if (!exact && !accentAware) return 0;
            // For an exact name and item title "Dune (2021)": date "2021-10-22" gives 2, and
            // "2022-03-01" misses the prefix but is one year off, giving 1. An article-free match
            // gives 1 only when the year prefix agrees.
            String year = TmdbCatalogIndex.year(item.title);
            if (year.isEmpty()) return exact ? 2 : 0;
            if (date.startsWith(year)) return exact ? 2 : 1;
            if (!exact) return 0;
            // An empty, short or non-numeric date throws from substring or parseInt, and that
            // counts as no match.
            try {
                return Math.abs(Integer.parseInt(year) -
                        Integer.parseInt(date.substring(0, 4))) <= 1 ? 1 : 0;
            } catch (RuntimeException unused) {
                return 0;
            }
        }
    }

    /** Returns 0 for no safe correspondence; higher values strengthen it. */
    public static int rank(JSONObject body, AuraCatalog.Item item,
                           String tmdbId, String canonical) {
        return new Query(body).rank(item, tmdbId, canonical);
    }

    /**
     * Example: "La Casa de Papel" loses accents, is lowercased, drops "la " and normalizes to
     * "casadepapel". Null gives the empty string, which never reaches the 8-character floor.
     */
    private static String candidateName(String title) {
        if (title == null) return "";
        String value = Normalizer.normalize(title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
        value = LEADING.matcher(value).replaceFirst("");
        return TmdbCatalogIndex.normalize(value);
    }
}
