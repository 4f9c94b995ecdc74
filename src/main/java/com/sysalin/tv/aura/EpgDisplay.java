/*
 * Chooses the guide rows and the one-line channel label to show, using EpgHistory to detect guides
 * whose real entries have all ended.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public final class EpgDisplay {
    public static List<JSONObject> rows(List<JSONObject> source, String channelId, String title, long now,
            boolean mapped) {
        // Unmapped channels get the same source list back, unchanged.
        if (!mapped) return source;
        List<JSONObject> rows = new ArrayList<>();
        // When every real row has ended, up to the last eight rows of the final guide day are
        // shown before the GenericEpg.fill rows.
        if (EpgHistory.archived(source, now))
            rows.addAll(EpgHistory.latest(source, 8, TimeZone.getDefault()));
        rows.addAll(GenericEpg.fill(source, channelId, title, now));
        return rows;
    }

    /**
     * True only for an archived guide where no non-generic row covers now.
     */
    public static boolean hasArchivedFallback(List<JSONObject> source, long now) {
        if (!EpgHistory.archived(source, now)) return false;
        if (source != null) {
            for (JSONObject row : source)
                if (!GenericEpg.isGeneric(row)
                        && row.optLong("start_timestamp") <= now && EpgHistory.end(row) > now)
                    return false;
        }
        return true;
    }

    public static String channelLabel(List<JSONObject> source, long now) {
        if (hasArchivedFallback(source, now))
            return "Last available guide · "
                    + EpgLabels.text(EpgHistory.latest(source, 1, TimeZone.getDefault()).get(0), "title");
        if (source != null)
            for (JSONObject row : source)
                if (row.optLong("start_timestamp") <= now && EpgHistory.end(row) > now)
                    return EpgLabels.text(row, "title");
        // A null source means no guide at all; a list with nothing airing now gets the unavailable
        // label.
        return source == null ? "TV en vivo" : "Programación no disponible";
    }

    private EpgDisplay() {}
}
