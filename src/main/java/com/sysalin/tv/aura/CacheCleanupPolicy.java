/*
 * Tells a cleanup pass whether one file under the cache root may be deleted, judging by location,
 * name and age; it deletes nothing itself.
 */
package com.sysalin.tv.aura;

import java.io.File;
import java.io.IOException;

// Decide qué archivos regenerables del caché privado pueden borrarse.
public final class CacheCleanupPolicy {
    /**
     * One day in milliseconds, 86,400,000.
     */
    public static final long DAY = 24L * 60L * 60L * 1000L;

    private CacheCleanupPolicy() {}

    public static boolean eligible(File root, File file, long now) {
        try {
            String base = root.getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            // The canonical path must sit under root and equal the absolute path, so symbolic
            // links and paths with "." or ".." segments are refused.
            if (!file.isFile() || !path.startsWith(base) || !path.equals(file.getAbsolutePath())) return false;
            String relative = path.substring(base.length()).replace(File.separatorChar, '/');
            long age = now - file.lastModified();
            // A modification time in the future keeps the file.
            if (age < 0) return false;
            // 12 is the length of "channel-art/"; the rest must be exactly 64 lowercase hex
            // digits, so files in subfolders never match, and the file must be at least ten
            // minutes old.
            if (relative.startsWith("channel-art/")) return relative.substring(12).matches("[a-f0-9]{64}") && age >= 10L * 60L * 1000L;
            if (relative.startsWith("updates/") && (relative.endsWith(".apk") || relative.endsWith(".part") || relative.endsWith(".tmp")))
                return age >= DAY;
            if (!relative.contains("/") && (relative.startsWith("epg-") || relative.startsWith("epg-extra-") || relative.startsWith("provider-epg-"))) {
                // La guía principal se conserva; solo se borran sus archivos temporales.
                if (relative.endsWith(".tmp") || relative.endsWith(".part")) return age >= DAY;
            }
        } catch (IOException ignored) {}
        // Any other file, and any I/O error, leaves the file in place.
        return false;
    }
}
