package com.sysalin.tv.aura;

import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which TMDB releases the upcoming list shows: dated after today, from a release country among
 * Mexico, the United States, Spain and the United Kingdom ("Próximas películas" states the rule).
 */
public final class UpcomingPolicy {
    private static final List<String> COUNTRIES = Arrays.asList("MX", "US", "ES", "GB");

    private UpcomingPolicy() {}

    /**
     * Dates are yyyy-MM-dd, so they compare as text; a row without countries is not confirmed.
     * Discover rows carry no release country, so the row's origin_country stands in for it.
     */
    public static boolean include(JSONObject row, String today) {
        if (row.optString("release_date").compareTo(today) <= 0) return false;
        JSONArray countries = row.optJSONArray("origin_country");
        for (int i = 0; countries != null && i < countries.length(); i++) {
            if (COUNTRIES.contains(countries.optString(i))) return true;
        }
        return false;
    }
}
