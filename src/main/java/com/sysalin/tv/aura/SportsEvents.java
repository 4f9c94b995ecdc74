/*
 * Flattens a scoreboard JSON into one object per event with fixed string fields: names, scores,
 * state, status text, date, logos and an image. Events without an id or with a repeated id are
 * skipped. Missing parts of the input become empty strings rather than errors.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Extrae marcador y logotipos de los eventos del scoreboard. */
public final class SportsEvents {
    /**
     * league is copied unchanged into each event.
     */
    public static List<JSONObject> parse(JSONObject root, String league) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray items = root.optJSONArray("events");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = item == null ? "" : item.optString("id", "");
            if (id.isEmpty() || !seen.add(id)) continue;
            // Only the first competition is read. A competitor whose homeAway is "home" or "away"
            // fills that side, and the last one wins when a side repeats.
            JSONObject competition = item.optJSONArray("competitions") == null
                    ? null : item.optJSONArray("competitions").optJSONObject(0);
            JSONArray competitors = competition == null ? null
                    : competition.optJSONArray("competitors");
            JSONObject home = null, away = null;
            for (int j = 0; competitors != null && j < competitors.length(); j++) {
                JSONObject competitor = competitors.optJSONObject(j);
                if (competitor == null) continue;
                if ("home".equals(competitor.optString("homeAway"))) home = competitor;
                if ("away".equals(competitor.optString("homeAway"))) away = competitor;
            }
            JSONObject status = item.optJSONObject("status");
            // state and shortDetail come from status.type and are empty if either level is absent.
            JSONObject type = status == null ? null : status.optJSONObject("type");
            events.add(new JSONObject()
                    .put("id", id).put("name", item.optString("name", ""))
                    .put("league", league)
                    .put("home", team(home)).put("away", team(away))
                    .put("homeScore", score(home)).put("awayScore", score(away))
                    .put("state", type == null ? "" : type.optString("state", ""))
                    .put("status", type == null ? "" : type.optString("shortDetail", ""))
                    .put("date", item.optString("date", ""))
                    .put("homeLogo", logo(home)).put("awayLogo", logo(away))
                    .put("image", photo(item, competition)));
        }
        return events;
    }

    private static String logo(JSONObject competitor) {
        JSONObject team = competitor == null ? null : competitor.optJSONObject("team");
        if (team == null) return "";
        String value = team.optString("logo", "");
        if (value.isEmpty() && team.optJSONArray("logos") != null) {
            JSONObject first = team.optJSONArray("logos").optJSONObject(0);
            if (first != null) value = first.optString("href", "");
        }
        return value.startsWith("https://") ? value : "";
    }

    /**
     * Event images take precedence over competition images, and url over href in the first image;
     * non-https values become empty.
     */
    private static String photo(JSONObject event, JSONObject competition) {
        JSONArray images = event.optJSONArray("images");
        if (images == null && competition != null) images = competition.optJSONArray("images");
        JSONObject first = images == null ? null : images.optJSONObject(0);
        String value = first == null ? "" : first.optString("url", first.optString("href", ""));
        return value.startsWith("https://") ? value : "";
    }

    private static String team(JSONObject competitor) {
        JSONObject team = competitor == null ? null : competitor.optJSONObject("team");
        return team == null ? "" : team.optString("displayName", "");
    }

    /**
     * A missing competitor or a JSON null score gives ""; optString also turns a numeric score
     * into text.
     */
    private static String score(JSONObject competitor) {
        return competitor == null || competitor.isNull("score")
                ? "" : competitor.optString("score", "");
    }

    private SportsEvents() {}
}
