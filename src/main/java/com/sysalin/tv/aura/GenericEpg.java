/*
 * Builds a two-day guide for a channel, starting at the current hour, by keeping the provider's
 * usable programmes and filling each gap with hourly placeholder rows. fill filters and sorts real
 * entries, walks them with a cursor holding the latest covered end, and has generic emit
 * placeholders between them; title picks the placeholder wording from the channel name and
 * context. Placeholders carry _generic true, so isGeneric lets a later fill drop them before
 * rebuilding.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Generates local fallback guide rows without provider-specific claims. */
public final class GenericEpg {
    /**
     * Written into each placeholder's _source field.
     */
    public static final String SOURCE = "Generic guide";

    public static boolean isGeneric(JSONObject item) {
        return item != null && item.optBoolean("_generic", false);
    }

    /**
     * Lower-cases name and context together and strips accents through NFD decomposition, so
     * "Fútbol" matches futbol; sports words win over 24/7 wording.
     */
    public static String title(String name, String context) {
        String value = Normalizer.normalize((name + " " + context).toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        if (value.matches("(?s).*\\b(deportes?|sports?|espn|futbol|nba|nfl|nhl|mlb|ufc)\\b.*")) {
            return "Sports · Check the channel schedule";
        }
        // Also matches spaced forms such as "24 / 7".
        if (value.matches("(?s).*24\\s*/\\s*7.*")) {
            if (value.matches("(?s).*(cine|pelicul|movie|cinema|film).*")) {
                return "24/7 movies · Continuous programming";
            }
            return "Continuous programming · Schedule unavailable";
        }
        return "Live TV · Schedule unavailable";
    }

    public static List<JSONObject> fill(List<JSONObject> source, String name, String context, long nowS) {
        // Truncates now to the start of its hour in the default time zone, e.g. 10:47:12 becomes
        // 10:00:00; the window then runs 48 hours.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(nowS * 1000L);
        start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        long windowS = start.getTimeInMillis() / 1000L;
        long endS = windowS + 2 * 86400L;

        List<JSONObject> real = new ArrayList<>();
        List<JSONObject> output = new ArrayList<>();
        if (source != null) {
            for (JSONObject item : source) {
                // Skips nulls, earlier placeholders and entries EpgLabels rejects, then keeps
                // items with positive, ordered times that overlap the window.
                if (item == null || isGeneric(item) || !EpgLabels.usable(item)) continue;
                long startS = item.optLong("start_timestamp");
                // stop_timestamp falls back to end_timestamp, then to 0, which the checks below
                // reject.
                long stopS = item.optLong("stop_timestamp", item.optLong("end_timestamp"));
                if (startS > 0 && stopS > startS && stopS > windowS && startS < endS) real.add(item);
            }
        }
        real.sort(Comparator.comparingLong(item -> item.optLong("start_timestamp")));

        long cursor = windowS;
        for (JSONObject item : real) {
            long startS = item.optLong("start_timestamp");
            long stopS = item.optLong("stop_timestamp", item.optLong("end_timestamp"));
            // Gaps are filled up to the programme's start, clipped to the window end; programmes
            // starting before the window are kept whole.
            if (startS > cursor) generic(output, cursor, Math.min(startS, endS), windowS, title(name, context));
            output.add(item);
            // max keeps the cursor from moving back when a short programme sits inside a longer
            // one, so overlaps create no placeholder.
            cursor = Math.max(cursor, stopS);
        }
        if (cursor < endS) generic(output, cursor, endS, windowS, title(name, context));
        output.sort(Comparator.comparingLong(item -> item.optLong("start_timestamp")));
        return output;
    }

    private static void generic(List<JSONObject> output, long fromS, long toS, long windowS, String title) {
        while (fromS < toS) {
            // Slots end on hour boundaries counted from windowS, e.g. windowS 36000 and fromS
            // 37800 give a first slot ending at 39600, then full hours until toS.
            long nextS = Math.min(toS, (((fromS - windowS) / 3600L) + 1L) * 3600L + windowS);
            JSONObject item = new JSONObject();
            try {
                item.put("title", title)
                        .put("description", "Program times are unavailable. The guide will update when a schedule is available.")
                        .put("start_timestamp", fromS).put("stop_timestamp", nextS)
                        .put("_source", SOURCE).put("_generic", true).put("_coverage", false);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            output.add(item);
            fromS = nextS;
        }
    }

    private GenericEpg() {}
}
