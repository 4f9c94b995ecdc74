/*
 * Picks which key to resume: an exact match if present, else a preferred key, else the first key,
 * or null for an empty list. Index keeps the keys in a set so lookups need no rescan.
 */
package com.sysalin.tv.aura;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LiveResumePolicy {
    private LiveResumePolicy() {}

    public static final class Index {
        private final Set<String> ids;
        private final String first;

        public Index(List<String> keys) {
            ids = new HashSet<>(keys);
            first = keys.isEmpty() ? null : keys.get(0);
        }

        public String folderTarget(String preferred) { return target(null, preferred); }

        public String target(String match, String preferred, boolean restore) {
            // With restore set, a present preferred key beats a present match. For example, match
            // "b" and preferred "c" over keys [a, b, c] gives "c", not "b".
            if (restore && preferred != null && ids.contains(preferred)) return preferred;
            return target(match, preferred);
        }

        public String target(String match, String preferred) {
            if (match != null && ids.contains(match)) return match;
            if (preferred != null && ids.contains(preferred)) return preferred;
            // Null only when the key list was empty.
            return first;
        }
    }
    /**
     * Builds a new Index on each call; keep an Index to reuse it for repeated lookups.
     */
    public static String target(String match, String preferred, List<String> keys) {
        return new Index(keys).target(match, preferred);
    }
}
