/*
 * Turns loosely shaped provider detail JSON into display values for a film detail page: image
 * URLs, backdrop, plot, rating badge, metadata chips, cast and player time. Most readers look
 * inside a nested "info" object when present, otherwise the top-level object, and try alternative
 * keys in a fixed order, taking the first usable value. image is the shared gate for picture
 * values, so backdrop and cast only return an absolute http(s) URL or an empty string. metadata
 * calls rating so the badge and the chips come from the same object. All members are static and
 * keep no state.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Converts raw provider fields into consistent, cautious detail-page display values. */
public final class FilmPresentation {

    /**
     * Immutable cast entry built by cast; image has already been through image() or is empty, and
     * id is 0 when the provider gives none.
     */
    public static final class Actor {
        public final String name;
        public final String image;
        public final int id;

        /**
         * Used for names split from a plain-text cast string, which carry no id or photo.
         */
        Actor(String name, String image) { this(name, image, 0); }

        Actor(String name, String image, int id) {
            this.name = name;
            this.image = image;
            this.id = id;
        }
    }

    /**
     * Callers only need to test the result for emptiness; null and the literal text "null" count
     * as missing.
     */
    public static String image(String value) {
        if (value == null || value.equals("null")) return "";
        if (value.startsWith("https://") || value.startsWith("http://")) return value;
        // Only explicit root asset paths are treated as TMDB paths; protocol-relative
        // and traversal values are rejected.
        if (value.startsWith("/") && !value.startsWith("//") && !value.contains("..")) {
            return "https://image.tmdb.org/t/p/w1280" + value;
        }
        // Relative paths without a leading slash, such as "poster.jpg", end here as empty.
        return "";
    }

    /** Provider catalogues vary this field across backdrop/background/fanart keys. */
    public static String backdrop(JSONObject detail, String fallback) {
        if (detail == null) return image(fallback);
        // info is searched before the top level, and all four keys are tried within each, so
        // info.fanart beats a top-level backdrop_path.
        for (JSONObject container : Arrays.asList(detail.optJSONObject("info"), detail)) {
            if (container == null) continue;
            for (String key : Arrays.asList("backdrop_path", "backdrop", "background",
                    "fanart")) {
                // A key may hold an array; its first entry that image() accepts wins, otherwise
                // the same key is still read as a string below, where array text starting with "["
                // is rejected by image().
                JSONArray array = container.optJSONArray(key);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        String value = image(array.optString(i));
                        if (!value.isEmpty()) return value;
                    }
                }
                String value = image(container.optString(key, ""));
                if (!value.isEmpty()) return value;
            }
        }
        // The fallback is used only when no container yields a value, and it also goes through
        // image().
        return image(fallback);
    }

    /**
     * When info exists the top level is not consulted at all; the first of plot, description,
     * overview that is neither blank nor "null" is returned with its whitespace intact.
     */
    public static String plot(JSONObject detail) {
        if (detail == null) return "";
        JSONObject info = detail.optJSONObject("info");
        if (info != null) detail = info;
        for (String key : Arrays.asList("plot", "description", "overview")) {
            String value = detail.optString(key, "");
            if (!value.trim().isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }

    /** Normalizes provider rating scales without inventing missing ratings. */
    public static String rating(JSONObject detail) {
        if (detail == null) return "";
        JSONObject info = detail.optJSONObject("info");
        if (info != null) detail = info;
        for (String key : Arrays.asList("vote_average", "rating", "rating_5based")) {
            double value = detail.optDouble(key, Double.NaN);
            // rating_5based is doubled onto the 10-point scale before the range check, e.g. 4.3
            // becomes 8.6; a missing key stays NaN.
            if (key.equals("rating_5based")) value = value * 2d;
            // Missing, zero, negative or above-10 values move on to the next key, so a
            // vote_average of 0 falls through to rating.
            if (!Double.isFinite(value) || value <= 0d || value > 10d) continue;
            // Locale.ROOT keeps a dot as decimal separator, e.g. "★ 8.6/10 · Proveedor"; only
            // vote_average is labelled TMDB.
            return String.format(Locale.ROOT, "★ %.1f/10 · %s", value,
                    key.equals("vote_average") ? "TMDB" : "Proveedor");
        }
        return "";
    }

    /**
     * Builds year, genre and duration chips in that order, skipping blank or "null" values, then
     * puts the rating badge in front.
     */
    public static List<String> metadata(JSONObject detail) {
        List<String> values = new ArrayList<>();
        if (detail == null) return values;
        JSONObject info = detail.optJSONObject("info"); if (info == null) info = detail;

        for (String key : Arrays.asList("releasedate", "genre", "duration")) {
            String value = info.optString(key, "");
            if (value.trim().isEmpty() || value.equals("null")) continue;
            // A value starting with four digits and a - or / is cut to its year, e.g. "2019-05-03"
            // gives "2019"; "03/05/2019" is kept as given.
            if (key.equals("releasedate") && value.matches("\\d{4}[-/].*")) {
                value = value.substring(0, 4);
            }
            values.add(value);
        }

        // The rating badge goes first, ahead of the year.
        String ratingBadge = rating(detail);
        if (!ratingBadge.isEmpty()) values.add(0, ratingBadge);
        return values;
    }

    /**
     * Returns at most 12 actors. Arrays are looked for in info.cast, info.actors, then
     * detail.credits.cast; once an array is found the plain-text path is skipped even if no names
     * come from it.
     */
    public static List<Actor> cast(JSONObject detail) {
        List<Actor> people = new ArrayList<>();
        if (detail == null) return people;
        JSONObject info = detail.optJSONObject("info"); if (info == null) info = detail;
        JSONArray array = info.optJSONArray("cast");
        if (array == null) array = info.optJSONArray("actors");
        JSONObject credits = detail.optJSONObject("credits");
        if (array == null && credits != null) array = credits.optJSONArray("cast");
        if (array != null) {
            // The limit counts added actors, so entries skipped for a missing name or non-object
            // use no slot.
            for (int i = 0; i < array.length() && people.size() < 12; i++) {
                JSONObject person = array.optJSONObject(i);
                if (person == null) continue;
                String name = person.optString("name", "").trim();
                if (name.isEmpty()) continue;
                // The first present key among profile_path, image, profile_image wins even if
                // image() then rejects its value.
                String photo = image(person.optString("profile_path",
                        person.optString("image", person.optString("profile_image", ""))));
                people.add(new Actor(name, photo, person.optInt("id", 0)));
            }
            return people;
        }
        // Handles cast sent as one string, e.g. "Actor One, Actor Two; Actor Three" gives three
        // names split on commas, semicolons or pipes.
        String text = info.optString("cast", info.optString("actors", ""));
        // JSON-looking text is not split into fragments.
        if (text.equals("null") || text.startsWith("[") || text.startsWith("{")) return people;
        for (String name : text.split(",|;|\\|")) {
            name = name.trim();
            if (!name.isEmpty() && people.size() < 12) people.add(new Actor(name, ""));
        }
        return people;
    }

    /**
     * First letter of the first and last words, case kept, e.g. "Anna Maria Smith" gives "AS" and
     * "Cher" gives "C"; blank input gives "".
     */
    public static String initials(String name) {
        String[] parts = name.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "";
        return parts[0].substring(0, 1)
                + (parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "");
    }

    /** Formats elapsed player time as m:ss or h:mm:ss. */
    public static String elapsed(long milliseconds) {
        // Negative times show as 0:00; otherwise milliseconds are truncated, so 59,999 ms is still
        // 0:59.
        if (milliseconds < 0) return "0:00";
        long total = milliseconds / 1000L;
        // From one hour on, minutes wrap and are padded, e.g. 3,725,000 ms is 3725 s, shown as
        // 1:02:05; 125,000 ms gives 2:05.
        if (total >= 3600L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600L,
                    (total / 60L) % 60L, total % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", total / 60L, total % 60L);
    }

    private FilmPresentation() {}
}
