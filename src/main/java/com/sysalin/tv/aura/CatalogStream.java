/*
 * Turns a JSON array of catalog entries, from a provider response or a CatalogSnapshot file, into
 * AuraCatalog.Item objects. Only listed keys with string or number values are kept. Entries
 * without a numeric id or with an id already seen are skipped, and defaults fill missing titles,
 * extensions and dates. Poster, rating and release-date choice are handed to CatalogPoster,
 * RatingValue and ReleaseOrder. When a consumer is given, read copies of the growing list are
 * passed to it while parsing continues.
 */
package com.sysalin.tv.aura;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class CatalogStream {
    /**
     * An id must be one or more ASCII digits. An empty or missing id therefore fails.
     */
    private static final Pattern ID = Pattern.compile("[0-9]+");
    /**
     * An extension must be 1 to 5 letters or digits. For example, "mkv" passes, while "m3u8?x" or
     * "" falls back to the type default.
     */
    private static final Pattern EXT = Pattern.compile("[A-Za-z0-9]{1,5}");

    public static List<AuraCatalog.Item> read(Reader reader, String type) throws IOException {
        return read(reader, type, null);
    }

    public static List<AuraCatalog.Item> read(Reader reader, String type,
            Consumer<List<AuraCatalog.Item>> partials) throws IOException {
        if (!Arrays.asList("live", "movies", "series").contains(type))
            throw new IllegalArgumentException("Tipo inválido");
        List<AuraCatalog.Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The allow-list. Every other key is skipped without being read into memory.
        List<String> keys = Arrays.asList("stream_id", "series_id", "name", "stream_icon", "cover",
                "movie_image", "poster_path", "container_extension", "category_id", "added", "last_modified",
                "epg_channel_id", "tmdb_id", "tmdb", "rating", "rating_5based", "vote_average",
                "year", "releaseDate", "releasedate", "release_date", "first_air_date");
        Set<String> allowed = new HashSet<>(keys);
        int count = 0;
        int published = 0;
        long lastPublish = System.nanoTime();
        try (JsonReader json = new JsonReader(reader)) {
            json.beginArray();
            while (json.hasNext()) {
                // Counts every array element, including skipped non-objects and duplicate ids. The
                // 100,001st element ends the parse with an error.
                if (++count > 100_000) throw new IOException("El catálogo supera el límite. Elige una categoría.");
                if (json.peek() != JsonToken.BEGIN_OBJECT) { json.skipValue(); continue; }
                Map<String, String> values = new HashMap<>();
                json.beginObject();
                while (json.hasNext()) {
                    String key = json.nextName();
                    JsonToken token = json.peek();
                    // Booleans, nulls, arrays and objects are skipped even under an allowed key,
                    // because nextString accepts only string or number tokens.
                    if (allowed.contains(key) && (token == JsonToken.STRING || token == JsonToken.NUMBER)) {
                        String value = json.nextString();
                        // Values longer than 8192 characters are dropped, so the defaults below
                        // apply as if the key were missing.
                        if (value.length() <= 8192) values.put(key, value);
                    } else json.skipValue();
                }
                json.endObject();
                String id = values.getOrDefault(type.equals("series") ? "series_id" : "stream_id", "");
                // The first entry with a given id wins, and later duplicates are discarded.
                if (!ID.matcher(id).matches() || !seen.add(id)) continue;
                String title = values.getOrDefault("name", "Sin título");
                if (title.isEmpty()) title = "Sin título";
                String art = CatalogPoster.resolve(type, values.get("stream_icon"), values.get("cover"),
                        values.get("movie_image"), values.get("poster_path"));
                String fallback = type.equals("live") ? "m3u8" : "mp4";
                String extension = values.getOrDefault("container_extension", fallback);
                if (!EXT.matcher(extension).matches()) extension = fallback;
                long added = 0;
                try {
                    // A non-numeric date becomes 0, and Math.max below clamps negative values to
                    // 0.
                    added = Long.parseLong(values.getOrDefault(
                            type.equals("series") ? "last_modified" : "added", "0"));
                } catch (NumberFormatException ignored) {
                }
                out.add(new AuraCatalog.Item(id, title, art, extension,
                        values.getOrDefault("category_id", ""), type, Math.max(0, added), "", "",
                        values.getOrDefault("epg_channel_id", ""),
                        values.getOrDefault("tmdb_id", values.getOrDefault("tmdb", "")),
                        RatingValue.first(values.get("vote_average"), values.get("rating"), values.get("rating_5based"))));
                // Candidate dates are passed to ReleaseOrder in this order: first_air_date, then
                // release_date, releaseDate, releasedate and year.
                out.get(out.size() - 1).releaseDate = ReleaseOrder.date(values.get("first_air_date"),
                        values.get("release_date"), values.get("releaseDate"), values.get("releasedate"),
                        values.get("year"));
                // Publish a first batch early, then at most every 512 items and half a second.
                if (partials != null && (out.size() == ("movies".equals(type) ? 6 : 64)
                        || (out.size() - published >= 512
                        && System.nanoTime() - lastPublish >= 500_000_000L))) {
                    // A copy is handed over so later appends never change the list the consumer
                    // already holds.
                    partials.accept(Collections.unmodifiableList(new ArrayList<>(out)));
                    published = out.size();
                    lastPublish = System.nanoTime();
                }
            }
            json.endArray();
            // Anything after the closing bracket makes the whole response invalid.
            if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("Respuesta inválida del proveedor.");
        }
        return out;
    }

    private CatalogStream() {
    }
}
