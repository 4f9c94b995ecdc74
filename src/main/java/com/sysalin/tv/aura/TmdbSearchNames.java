/*
 * Gathers the names a TMDB title is known by into an ordered list with no repeats. The names come
 * from its own title fields, from alternative titles of a fixed set of countries, and from its
 * Spanish or English translations. merge returns a new object holding that list, so the localized
 * input is not changed. TmdbCatalogIndex and TitleMatchPolicy read the list back as extra keys.
 */
package com.sysalin.tv.aura;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Adds TMDB alternative titles and translations to a copy of a candidate.
 *
 * The aliases are stored under "_search_aliases" as search-only metadata.
 */
public final class TmdbSearchNames {
    /**
     * Region codes whose alternative titles are kept; entries from other countries are ignored.
     */
    private static final Set<String> COUNTRIES = new HashSet<>(
            Arrays.asList(
                    "ES", "MX", "AR", "CL", "CO", "PE", "UY", "VE", "BO",
                    "EC", "PY", "CR", "PA", "DO", "GT", "HN", "SV", "NI",
                    "CU", "US", "GB"
            )
    );

    private TmdbSearchNames() {}

    public static JSONObject merge(JSONObject localized, JSONObject source) throws JSONException {
        // Title fields go in first; repeats are dropped only when the trimmed text is identical,
        // case included.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String key : Arrays.asList("title", "name", "original_title", "original_name")) {
            add(names, source.optString(key));
        }
        JSONObject alternatives = source.optJSONObject("alternative_titles");
        JSONArray entries = alternatives == null ? null : alternatives.optJSONArray("titles");
        // Alternative titles may sit under "titles" or, when that array is absent, under
        // "results".
        if (entries == null && alternatives != null) {
            entries = alternatives.optJSONArray("results");
        }
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && COUNTRIES.contains(entry.optString("iso_3166_1"))) {
                add(names, entry.optString("title"));
            }
        }
        JSONObject translations = source.optJSONObject("translations");
        JSONArray translationRows = translations == null ? null : translations.optJSONArray("translations");
        for (int i = 0; translationRows != null && i < translationRows.length(); i++) {
            JSONObject translation = translationRows.optJSONObject(i);
            if (translation == null || !Arrays.asList("es", "en")
                    .contains(translation.optString("iso_639_1"))) continue;
            JSONObject data = translation.optJSONObject("data");
            if (data != null) {
                add(names, data.optString("title"));
                add(names, data.optString("name"));
            }
        }
        // Rebuilt from its JSON text, so the alias array is added to a copy.
        return new JSONObject(localized.toString())
                .put("_search_aliases", new JSONArray(names));
    }

    private static void add(Set<String> names, String value) {
        // Null, blank and the literal text "null" are rejected; kept values are stored trimmed.
        if (value != null && !value.trim().isEmpty() && !value.equals("null")) {
            names.add(value.trim());
        }
    }
}
