/*
 * Keeps on-disk snapshots of provider catalogs so a list can be shown without fetching it again.
 * Each source, endpoint, account and content type maps to one gzip JSON file and one plain JSON
 * ".categories" sibling, both named by a SHA-256 key. Readers reject a snapshot that is too old,
 * dated in the future or too large, and return null for any failure, so callers treat every
 * problem as "no snapshot". Writers fill a temporary file in the same folder and rename it into
 * place. Item parsing is handed to CatalogStream, and the items file uses the field names that
 * CatalogStream accepts.
 */
package com.sysalin.tv.aura;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CatalogSnapshot {
    /**
     * Fresh-read ceiling: 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
     */
    public static final long TTL_MS = 2 * 60 * 60 * 1000;

    /**
     * Throws for any type other than the three known ones. Every reader catches this and returns
     * null or 0, so a bad type looks like a missing cache.
     */
    private static File file(File base, int sourceId, String endpoint, String account, String type) throws Exception {
        if (!Arrays.asList("live", "movies", "series").contains(type))
            throw new IllegalArgumentException("Tipo inválido");
        // The endpoint length keeps the joined text unambiguous. For example, endpoint "a:b" with
        // account "c" gives "1:3:a:b:c", while endpoint "a" with account "b:c" gives "1:1:a:b:c".
        // Without the length, both would be "1:a:b:c".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (sourceId + ":" + endpoint.length() + ":" + endpoint + ":" + account).getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Each type gets its own folder. Renaming a folder leaves the files already written under
        // the old name unread.
        String folder = type.equals("series") ? "aura-series-v2"
                : type.equals("movies") ? "aura-movies-v2" : "aura-catalog-v1";
        return new File(new File(base, folder), key + "-" + type + ".gz");
    }

    /**
     * Gives 0 when the file is absent, because File.lastModified returns 0 then, and also when the
     * type is rejected.
     */
    public static long savedAt(File base, int sourceId, String endpoint, String account, String type) {
        try {
            return file(base, sourceId, endpoint, account, type).lastModified();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static List<AuraCatalog.Item> read(File base, int sourceId, String endpoint, String account, String type,
            long now) {
        return read(base, sourceId, endpoint, account, type, now, null);
    }

    public static List<AuraCatalog.Item> read(File base, int sourceId, String endpoint, String account, String type,
            long now, Consumer<List<AuraCatalog.Item>> partials) {
        // The age ceiling is TTL_MS. Timestamps in the future are still rejected.
        return read(base, sourceId, endpoint, account, type, now, TTL_MS, partials);
    }

    public static List<AuraCatalog.Item> stale(File base, int sourceId, String endpoint, String account,
            String type, long now) {
        return stale(base, sourceId, endpoint, account, type, now, null);
    }

    public static List<AuraCatalog.Item> stale(File base, int sourceId, String endpoint, String account,
            String type, long now, Consumer<List<AuraCatalog.Item>> partials) {
        // Stale ceiling: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week. It lets an
        // old snapshot be used where a fresh one is missing.
        return read(base, sourceId, endpoint, account, type, now, 7L * 24 * 60 * 60 * 1000, partials);
    }

    private static List<AuraCatalog.Item> read(File base, int sourceId, String endpoint, String account,
            String type, long now, long maxAge, Consumer<List<AuraCatalog.Item>> partials) {
        try {
            File cache = file(base, sourceId, endpoint, account, type);
            // The age is computed before the existence check. For a missing file lastModified is
            // 0, so the age equals now, and isFile rejects the file anyway.
            long age = now - cache.lastModified();
            // Rejects any stored file over 16 MiB before opening it. Limited separately caps the
            // unpacked size at 64 MiB.
            if (!cache.isFile() || age < 0 || age > maxAge || cache.length() > 16L * 1024 * 1024) return null;
            try (InputStream raw = new FileInputStream(cache);
                    InputStream input = new Limited(new GZIPInputStream(raw))) {
                // Parse errors, the 100,000-item limit and the Limited cap all surface as
                // exceptions. The outer catch turns each of them into null.
                return CatalogStream.read(new InputStreamReader(input, StandardCharsets.UTF_8), type, partials);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void write(File base, int sourceId, String endpoint, String account, String type,
            List<AuraCatalog.Item> items) throws Exception {
        // Matches the item limit in CatalogStream, so a snapshot this method writes can always be
        // read back.
        if (items.size() > 100_000) throw new IOException("Catálogo demasiado grande");
        File cache = file(base, sourceId, endpoint, account, type);
        File parent = cache.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Caché no disponible");
        // The temporary file is created in the target folder so that renameTo stays within one
        // directory.
        File next = File.createTempFile("catalog-", ".tmp", parent);
        try {
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    new GZIPOutputStream(new FileOutputStream(next)), StandardCharsets.UTF_8))) {
                writer.beginArray();
                for (AuraCatalog.Item item : items) {
                    writer.beginObject();
                    // Series use series_id, cover and last_modified, while other types use
                    // stream_id, stream_icon and added. These are the keys CatalogStream reads for
                    // each type, so the id, art and date come back on reload.
                    writer.name(type.equals("series") ? "series_id" : "stream_id").value(item.id);
                    writer.name("name").value(item.title);
                    writer.name(type.equals("series") ? "cover" : "stream_icon").value(item.art);
                    writer.name("container_extension").value(item.extension);
                    writer.name("category_id").value(item.category);
                    writer.name(type.equals("series") ? "last_modified" : "added").value(item.added);
                    writer.name("epg_channel_id").value(item.epgId);
                    writer.name("tmdb_id").value(item.tmdbId);
                    writer.name("rating").value(item.rating);
                    // An empty release date is left out. ReleaseOrder.date then sees a missing
                    // release_date rather than an empty string.
                    if (!item.releaseDate.isEmpty()) writer.name("release_date").value(item.releaseDate);
                    writer.endObject();
                }
                writer.endArray();
            }
            // The size is checked after the writer is closed, so it measures the finished gzip
            // file. It uses the same 16 MiB limit the reader enforces.
            if (next.length() > 16L * 1024 * 1024 || !next.renameTo(cache))
                throw new IOException("No se pudo guardar la caché");
        } finally {
            // After a successful rename the temporary name no longer exists and this call does
            // nothing. After any failure it removes the partial file.
            next.delete();
        }
    }

    public static List<AuraCatalog.Category> readCategories(File base, int sourceId, String endpoint,
            String account, String type, long now) {
        try {
            // The categories sit next to the items file, with ".categories" appended, and are
            // stored uncompressed.
            File cache = new File(file(base, sourceId, endpoint, account, type).getPath() + ".categories");
            long age = now - cache.lastModified();
            // Only future timestamps and files over 4 MiB are refused here. Unlike item snapshots,
            // there is no maximum age.
            if (!cache.isFile() || age < 0 || cache.length() > 4L * 1024 * 1024) return null;
            List<AuraCatalog.Category> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new FileInputStream(cache), StandardCharsets.UTF_8))) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Going past 10,000 entries discards the whole file instead of truncating it.
                    if (out.size() >= 10_000) return null;
                    String id = "", name = "";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        // JsonReader.nextString also accepts numbers, so a numeric id such as 12
                        // is read as "12". An object or array value throws, and the method returns
                        // null.
                        if (key.equals("id")) id = reader.nextString();
                        else if (key.equals("name")) name = reader.nextString();
                        else reader.skipValue();
                    }
                    reader.endObject();
                    // Entries whose id is not all digits are dropped. A repeated id keeps its
                    // first name.
                    if (id.matches("[0-9]+") && seen.add(id)) out.add(new AuraCatalog.Category(id, name));
                }
                reader.endArray();
            }
            // An empty list is reported as null, so the caller handles it the same way as a
            // missing file.
            return out.isEmpty() ? null : out;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void writeCategories(File base, int sourceId, String endpoint, String account, String type,
            List<AuraCatalog.Category> categories) throws Exception {
        // Empty lists are refused because readCategories would treat them as absent. The upper
        // bound matches the reader's 10,000 limit.
        if (categories.isEmpty() || categories.size() > 10_000) throw new IOException("Carpetas inválidas");
        File cache = new File(file(base, sourceId, endpoint, account, type).getPath() + ".categories");
        File parent = cache.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Caché no disponible");
        File next = File.createTempFile("folders-", ".tmp", parent);
        try {
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    new FileOutputStream(next), StandardCharsets.UTF_8))) {
                writer.beginArray();
                for (AuraCatalog.Category category : categories) {
                    writer.beginObject();
                    writer.name("id").value(category.id);
                    writer.name("name").value(category.name);
                    writer.endObject();
                }
                writer.endArray();
            }
            if (next.length() > 4L * 1024 * 1024 || !next.renameTo(cache))
                throw new IOException("No se guardaron carpetas");
        } finally {
            next.delete();
        }
    }

    /**
     * Removes the items and categories files for all three types. A failure for one type does not
     * stop the others.
     */
    public static void clear(File base, int sourceId, String endpoint, String account) {
        for (String type : Arrays.asList("live", "movies", "series"))
            try {
                file(base, sourceId, endpoint, account, type).delete();
                new File(file(base, sourceId, endpoint, account, type).getPath() + ".categories").delete();
            } catch (Exception ignored) {
            }
    }

    private CatalogSnapshot() {
    }

    // Caps the decompressed size so a small gzip file cannot expand without bound.
    private static final class Limited extends FilterInputStream {
        /**
         * Counts decompressed bytes across every read call. It is compared with 64 MiB after each
         * chunk.
         */
        long count;

        Limited(InputStream input) {
            super(input);
        }

        /**
         * Negative results (end of stream) and zero are not counted, so only bytes actually
         * returned add to the total.
         */
        private void add(int value) throws IOException {
            if (value > 0 && (count += value) > 64L * 1024 * 1024)
                throw new IOException("Caché demasiado grande");
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            // A single-byte read adds 1, or 0 at end of stream.
            add(value < 0 ? 0 : 1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int value = in.read(buffer, offset, length);
            add(value);
            return value;
        }
    }
}
