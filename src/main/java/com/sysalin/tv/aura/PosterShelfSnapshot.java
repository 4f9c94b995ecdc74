/*
 * Caches up to 24 catalog items of a poster shelf on disk, keyed by a SHA-256 of kind, account,
 * endpoint, type, category and search. write streams the items as a JSON array with movie or
 * series field names, publishes it by renaming a temporary file, and keeps the 12 most recently
 * modified shelf files; an empty list deletes the entry instead. read returns the items only while
 * the file is at most seven days old, at most 256 KiB and holds no more than 24 items, and returns
 * an empty list on any failure.
 */
package com.sysalin.tv.aura;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** First-24 poster shelf cache with selector identity and a seven-day lifetime. */
public final class PosterShelfSnapshot {
    public static final int LIMIT = 24;
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;

    private PosterShelfSnapshot() {}

    private static File file(File base, int kind, String account, String endpoint,
                             String type, String category, String search) throws Exception {
        if (!type.equals("movies") && !type.equals("series")) throw new IllegalArgumentException();
        // Prefixing account and endpoint with their lengths keeps a colon inside either from
        // shifting the field boundaries, so different selectors cannot collapse into the same
        // identity string that way.
        String identity = kind + ":" + account.length() + ":" + account
                + ":" + endpoint.length() + ":" + endpoint + ":" + type + ":" + category + ":" + search;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new File(new File(base, "aura-shelves-v1"), name + ".json");
    }

    public static List<AuraCatalog.Item> read(File base, int kind, String account,
                                              String endpoint, String type, String category,
                                              String search, long now) {
        try {
            File file = file(base, kind, account, endpoint, type, category, search);
            long age = now - file.lastModified();
            // 262144 bytes is 256 KiB; a missing file fails isFile, and a negative age, meaning a
            // timestamp ahead of now, counts as stale.
            if (!file.isFile() || file.length() > 262144L
                    || age < 0 || age > TTL) return Collections.emptyList();
            List<AuraCatalog.Item> items = CatalogStream.read(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), type);
            // write never stores more than 24 items, so a longer list is rejected as a whole.
            if (items.size() > LIMIT) return Collections.emptyList();
            return items;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    public static synchronized void write(File base, int kind, String account, String endpoint,
                                          String type, String category, String search,
                                          List<AuraCatalog.Item> items) throws Exception {
        // An empty shelf removes any cached file instead of storing an empty array, so read then
        // returns its empty default.
        if (items.isEmpty()) {
            file(base, kind, account, endpoint, type, category, search).delete();
            return;
        }
        File output = file(base, kind, account, endpoint, type, category, search), folder = output.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
        File temporary = File.createTempFile("shelf-", ".tmp", folder);
        try {
            try (JsonWriter json = new JsonWriter(new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8))) {
                json.beginArray();
                int written = 0;
                for (AuraCatalog.Item item : items) {
                    // The post-increment counts the item before the test, so items 0 through 23
                    // are written and the 25th breaks out.
                    if (written++ >= LIMIT) break;
                    json.beginObject();
                    // Series and movies use different key names for the id, art and date fields.
                    json.name(type.equals("series") ? "series_id" : "stream_id").value(item.id);
                    json.name("name").value(item.title);
                    json.name(type.equals("series") ? "cover" : "stream_icon").value(item.art);
                    json.name("container_extension").value(item.extension);
                    json.name("category_id").value(item.category);
                    json.name(type.equals("series") ? "last_modified" : "added").value(item.added);
                    json.name("tmdb_id").value(item.tmdbId);
                    json.name("rating").value(item.rating);
                    // release_date is left out when empty rather than written as an empty string.
                    if (!item.releaseDate.isEmpty()) json.name("release_date").value(item.releaseDate);
                    json.endObject();
                }
                json.endArray();
            }
            // A file over 256 KiB is not published; the finally delete discards it and the
            // previous entry stays.
            if (temporary.length() > 262144L || !temporary.renameTo(output)) throw new IOException();
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
            // Keeps the 12 newest shelves; ascending lastModified puts the ones to delete first,
            // so 15 files lose the three oldest.
            if (files != null && files.length > 12) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < files.length - 12; i++) files[i].delete();
            }
        } finally {
            // After a successful rename the temporary name is gone, so this only cleans up failed
            // writes.
            temporary.delete();
        }
    }
}
