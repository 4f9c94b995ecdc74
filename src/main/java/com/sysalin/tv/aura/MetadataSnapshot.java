/*
 * Caches per-title metadata on disk in an aura-metadata-v1 folder, one file per provider, type and
 * numeric id, named by the hex SHA-256 of the three joined with colons. write wraps the data with
 * a complete flag, writes it to a temporary file in that folder, renames it over the target, then
 * trims the folder to the 64 most recently modified .json files. read returns the wrapped object
 * only while the file is fresh, at most 256 KiB, and holds a data object; every failure becomes
 * null.
 */
package com.sysalin.tv.aura;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public final class MetadataSnapshot {
    private static final int MAX_BYTES = 256 * 1024;
    private static final int MAX_FILES = 64;
    private MetadataSnapshot() {}

    private static File file(File base, String provider, String type, String id) throws Exception {
        // Only movies or series and an id of 1 to 20 digits are accepted; anything else throws,
        // which read turns into null.
        if (!Arrays.asList("movies", "series").contains(type) || !id.matches("[0-9]{1,20}")) throw new IOException("Invalid title");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((provider + ":" + type + ":" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new File(new File(base, "aura-metadata-v1"), name + ".json");
    }

    public static JSONObject read(File base, String provider, String type, String id, long now) {
        try {
            File file = file(base, provider, type, id);
            long age = now - file.lastModified();
            // Series entries expire after ten minutes and movies after six hours; a negative age,
            // meaning a timestamp ahead of now, also counts as stale.
            long limit = type.equals("series") ? 10L * 60 * 1000 : 6L * 60 * 60 * 1000;
            if (!file.isFile() || age < 0 || age > limit || file.length() > MAX_BYTES) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Bounds the bytes actually read, not only the length reported before opening.
                    if (bytes.size() + read > MAX_BYTES) return null;
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject metadata = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return metadata.optJSONObject("data") == null ? null : metadata;
        } catch (Exception ignored) { return null; }
    }

    public static synchronized void write(File base, String provider, String type, String id, JSONObject data, boolean complete) throws Exception {
        byte[] body = new JSONObject().put("data", data).put("complete", complete).toString().getBytes(StandardCharsets.UTF_8);
        // An oversized body is skipped rather than cached, since read would reject it anyway.
        if (body.length > MAX_BYTES) return;
        File output = file(base, provider, type, id), folder = output.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) return;
        File temporary = File.createTempFile("metadata-", ".tmp", folder);
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(body); }
            if (!temporary.renameTo(output)) throw new IOException("Cache unavailable");
        } finally { temporary.delete(); }
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null && files.length > MAX_FILES) {
            // Oldest first, so the loop deletes everything beyond the newest 64: with 70 files it
            // deletes the six oldest.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
        }
    }
}
