/*
 * Checks on guide rows: extracting a backup reference and testing whether a guide still has
 * something current or near-future.
 */
package com.sysalin.tv.aura;

import java.util.List;

import org.json.JSONObject;

public final class EpgFallbackPolicy {
    public static String backup(JSONObject row, String category) {
        if (row == null) return "";
        // A fallback tagged with another category is ignored; an untagged fallback applies to any
        // category.
        if (row.has("fallback_category")
                && !row.optString("fallback_category").equals(category)) return "";
        String fallback = row.optString("fallback", "");
        return fallback.startsWith("share-") && fallback.contains("::") ? fallback : "";
    }

    public static boolean hasUpcoming(List<JSONObject> rows, long now) {
        if (rows == null) return false;
        for (JSONObject row : rows) {
            if (row == null || !EpgLabels.usable(row)) continue;
            long end = row.optLong("stop_timestamp", row.optLong("end_timestamp"));
            long start = row.optLong("start_timestamp");
            // Upcoming means not yet ended and starting within the next 172800 seconds, which is
            // 48 hours, since timestamps are in seconds.
            if (end > now && start < now + 172800) return true;
        }
        return false;
    }

    private EpgFallbackPolicy() {}
}
