package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which guide rows a service shares with the others (SharedEpg), which rows the archive keeps
 * (EpgArchive), and how shared rows back a channel's own guide.
 */
public final class SharedEpgPolicy {
    /** Rows that came from another service's guide. */
    public static boolean isShared(JSONObject row) {
        return row != null && row.optBoolean("_shared", false);
    }

    /**
     * The same channel on every service: its EPG id, else its name within its folder's name; ""
     * when neither is known.
     */
    public static String key(AuraCatalog.Item item, String category) {
        String id = item.epgId == null ? "" : item.epgId.trim().toLowerCase(Locale.ROOT);
        if (!id.isEmpty()) return "id:" + id;
        String name = XmlTvGuide.normalize(item.title);
        return name.isEmpty() ? "" : "name:" + name + ":" + XmlTvGuide.normalize(category);
    }

    /**
     * Copies of the real rows of [service]'s own guide that have not ended more than a day ago,
     * tagged as shared and with their service; approximate and already shared rows stay home.
     */
    public static List<JSONObject> publicRows(List<JSONObject> rows, int service, long now) throws JSONException {
        List<JSONObject> shared = new ArrayList<>();
        for (JSONObject row : EpgHistory.real(rows)) {
            if (isShared(row) || row.optBoolean("_approximate", false) || EpgHistory.end(row) <= now - 86400) continue;
            shared.add(new JSONObject(row.toString()).put("_shared", true).put("_service", service));
        }
        return shared;
    }

    /**
     * Copies of the rows worth keeping (EpgHistory.retained), tagged as archived, so that once read
     * back they are never taken for what is on now.
     */
    public static List<JSONObject> archiveRows(List<JSONObject> rows, long now) throws JSONException {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject row : EpgHistory.retained(rows, now))
            kept.add(new JSONObject(row.toString()).put("_archived", true));
        return kept;
    }

    /**
     * The own rows, plus, when sharing is allowed, the other services' rows for the times the own
     * rows leave free, sorted by start.
     */
    public static List<JSONObject> merge(List<JSONObject> own, List<JSONObject> related, int service, boolean allowed) {
        List<JSONObject> rows = new ArrayList<>(own);
        if (!allowed) return rows;
        for (JSONObject row : EpgHistory.real(related)) {
            if (!isShared(row) || row.optInt("_service", service) == service) continue;
            long start = row.optLong("start_timestamp"), end = EpgHistory.end(row);
            boolean free = true;
            for (JSONObject mine : rows)
                if (mine.optLong("start_timestamp") < end && EpgHistory.end(mine) > start) free = false;
            if (free) rows.add(row);
        }
        rows.sort(Comparator.comparingLong(row -> row.optLong("start_timestamp")));
        return rows;
    }

    private SharedEpgPolicy() {}
}
