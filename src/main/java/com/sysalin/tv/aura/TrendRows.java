/*
 * Builds the first-page trending path for a day or week window and turns the response into
 * distinct, non-adult movie and TV rows. Each row is copied with an explicit media_type, so later
 * code does not need the fallback.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds and parses TMDB's mixed trending feed. */
public final class TrendRows {
    private TrendRows() {}

    public static String path(String window) {
        if (!window.equals("day") && !window.equals("week")) throw new IllegalArgumentException("Ventana inválida");
        return "trending/all/" + window + "?page=1";
    }

    public static List<JSONObject> parse(JSONObject body, String fallbackType) {
        List<JSONObject> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray results = body.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject row = results.optJSONObject(i);
            // A missing or non-numeric id reads as 0 and the row is skipped.
            if (row == null || row.optInt("id") <= 0 || row.optBoolean("adult")) continue;
            String type = row.optString("media_type", fallbackType);
            if (!type.equals("movie") && !type.equals("tv")) continue;
            String title = row.optString(type.equals("movie") ? "title" : "name");
            if (title.trim().isEmpty() || title.equals("null")) continue;
            // Rows are de-duplicated on type plus id, so a movie and a show with the same numeric
            // id are both kept.
            if (!seen.add(type + ":" + row.optString("id"))) continue;
            // A row that fails to copy is dropped instead of failing the whole list.
            try { rows.add(new JSONObject(row.toString()).put("media_type", type)); }
            catch (JSONException ignored) {}
        }
        return rows;
    }
}
