/*
 * Turns provider JSON replies into catalog objects and checks login replies. validateAccount reads
 * the user_info object. categories and items parse top-level JSON arrays, dropping non-object
 * rows, non-numeric ids and repeated ids. latest then picks the newest parsed items by their added
 * time, and action maps the three content types to request action names. Item holds one parsed
 * row, and items fills its mutable releaseDate right after building it.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuraCatalog {
    private AuraCatalog() {
    }

    /**
     * Throws IllegalArgumentException with a user-facing message when user_info is missing, auth
     * is not "1", or status is not "Active" in any letter case; a missing status reads as "" and
     * also fails. Malformed JSON throws from the parser instead.
     */
    public static void validateAccount(String text) throws Exception {
        JSONObject info = new JSONObject(text).optJSONObject("user_info");
        if (info == null || !"1".equals(info.optString("auth"))) {
            throw new IllegalArgumentException("Usuario o contraseña incorrectos.");
        }
        if (!"Active".equalsIgnoreCase(info.optString("status"))) {
            throw new IllegalArgumentException("La cuenta no está activa. Contacta con soporte.");
        }
    }

    /**
     * Keeps the first row for each id made only of digits, so ids "7", "7" and "x7" yield one
     * category; rows that are not objects are skipped, a missing name becomes "Sin nombre", and
     * output order follows the array.
     */
    public static List<Category> categories(String text) throws Exception {
        JSONArray source = new JSONArray(text);
        List<Category> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null)
                continue;
            String id = row.optString("category_id");
            if (id.matches("[0-9]+") && ids.add(id))
                result.add(new Category(id, row.optString("category_name", "Sin nombre")));
        }
        return result;
    }

    /**
     * The type is checked before parsing, so an unknown type fails even on valid JSON.
     */
    public static List<Item> items(String text, String type) throws Exception {
        if (!Arrays.asList("live", "movies", "series").contains(type))
            throw new IllegalArgumentException("Tipo inválido");
        JSONArray source = new JSONArray(text);
        List<Item> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null)
                continue;
            // Series rows are keyed by series_id, live and movie rows by stream_id; ids must be
            // all digits and the first row wins for a repeated id.
            String idKey = type.equals("series") ? "series_id" : "stream_id";
            String id = row.optString(idKey);
            if (!id.matches("[0-9]+") || !ids.add(id))
                continue;
            // A missing or unusable extension falls back to m3u8 for live and mp4 otherwise; for
            // example "mkv" is kept while "mp4?x" or a six-letter value is replaced.
            String fallback = type.equals("live") ? "m3u8" : "mp4";
            String extension = row.optString("container_extension", fallback);
            if (!extension.matches("[A-Za-z0-9]{1,5}"))
                extension = fallback;
            // Series use last_modified and other types use added; a missing value becomes 0 and
            // negatives are clamped to 0, which latest treats as undated. The tmdb id comes from
            // tmdb_id, else tmdb, else "".
            String time = type.equals("series") ? "last_modified" : "added";
            result.add(new Item(id, row.optString("name", "Sin título"), CatalogPoster.resolve(type,
                    row.optString("stream_icon"), row.optString("cover"), row.optString("movie_image"),
                    row.optString("poster_path")), extension,
                    row.optString("category_id"), type, Math.max(0L, row.optLong(time, 0L)), "", "",
                    row.optString("epg_channel_id", ""), row.optString("tmdb_id", row.optString("tmdb", ""))));
            // releaseDate is not a constructor argument, so it is set on the item just appended;
            // the candidate fields reach ReleaseOrder.date in this order.
            result.get(result.size() - 1).releaseDate = ReleaseOrder.date(row.optString("first_air_date"),
                    row.optString("release_date"), row.optString("releaseDate"), row.optString("releasedate"),
                    row.optString("year"));
        }
        return result;
    }

    /**
     * Returns at most limit items with added > 0, newest first and, for equal times, in input
     * order; limit <= 0 gives an empty list.
     */
    public static List<Item> latest(List<Item> items, int limit) {
        if (limit <= 0)
            return new ArrayList<>();
        // Pairs each item with its input position so ties can be broken by it.
        class Ranked {
            final Item item;
            final int index;

            Ranked(Item item, int index) {
                this.item = item;
                this.index = index;
            }
        }
        // A negative result means first ranks ahead: the larger added wins, then the smaller
        // index.
        Comparator<Ranked> order = (first, second) -> {
            int byDate = Long.compare(second.item.added, first.item.added);
            if (byDate != 0)
                return byDate;
            return Integer.compare(first.index, second.index);
        };
        // The reversed order makes the head the weakest kept item, and the capacity is at least 1
        // because PriorityQueue rejects 0 when items is empty. With limit 2 and added 5, 9, 9, 3:
        // after two items the head is 5, the third item (9) replaces it, and 3 loses to the new
        // head, giving the items at indexes 1 and 2.
        PriorityQueue<Ranked> newest = new PriorityQueue<>(Math.min(limit, Math.max(1, items.size())),
                order.reversed());
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.added <= 0)
                continue;
            Ranked candidate = new Ranked(item, i);
            if (newest.size() < limit)
                newest.add(candidate);
            else if (order.compare(candidate, newest.peek()) < 0) {
                newest.poll();
                newest.add(candidate);
            }
        }
        // Heap iteration order is not sorted, so the kept items are sorted again before returning.
        List<Ranked> ranked = new ArrayList<>(newest);
        ranked.sort(order);
        List<Item> result = new ArrayList<>();
        for (Ranked candidate : ranked)
            result.add(candidate.item);
        return result;
    }

    /**
     * Unknown types throw, matching the type check in items.
     */
    public static String action(String type, boolean categories) {
        switch (type) {
            case "live":
                return categories ? "get_live_categories" : "get_live_streams";
            case "movies":
                return categories ? "get_vod_categories" : "get_vod_streams";
            case "series":
                return categories ? "get_series_categories" : "get_series";
            default:
                throw new IllegalArgumentException("Tipo inválido");
        }
    }

    public static final class Category {
        public final String id;
        public final String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One catalog row; every field except releaseDate is final, and the shorter constructors fill
     * the remaining text fields with "".
     */
    public static final class Item {
        public final String id;
        public final String title;
        public final String art;
        public final String extension;
        public final String category;
        public final String type;
        public final long added;
        public final String seriesId;
        public final String season;
        public final String epgId;
        public final String tmdbId;
        public final String rating;
        public String releaseDate = "";

        public Item(String id, String title, String art, String extension, String category, String type, long added) {
            this(id, title, art, extension, category, type, added, "", "");
        }

        // Conserva las relaciones de temporada y episodio.
        public Item(String id, String title, String art, String extension, String category, String type, long added,
                String seriesId, String season) {
            this(id, title, art, extension, category, type, added, seriesId, season, "");
        }

        public Item(String id, String title, String art, String extension, String category, String type, long added,
                String seriesId, String season, String epgId) {
            this(id, title, art, extension, category, type, added, seriesId, season, epgId, "");
        }

        public Item(String id, String title, String art, String extension, String category, String type, long added,
                String seriesId, String season, String epgId, String tmdbId) {
            this(id, title, art, extension, category, type, added, seriesId, season, epgId, tmdbId, "");
        }

        public Item(String id, String title, String art, String extension, String category, String type, long added,
                String seriesId, String season, String epgId, String tmdbId, String rating) {
            this.id = id;
            this.title = title;
            this.art = art;
            this.extension = extension;
            this.category = category;
            this.type = type;
            this.added = added;
            this.seriesId = seriesId;
            this.season = season;
            this.epgId = epgId;
            // The rating is stored only after passing through RatingValue.normalize with false.
            this.rating = RatingValue.normalize(rating, false);
            // Only a positive integer without leading zeros is kept, so "0", "012", "12a" and null
            // all become "".
            this.tmdbId = tmdbId != null && tmdbId.matches("[1-9][0-9]*") ? tmdbId : "";
        }
    }
}
