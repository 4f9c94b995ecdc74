/*
 * Helpers for guide listings: decode undoes Base64 on text fields when the result looks like
 * readable text, rows pulls listing objects from epg_listings ordered by start time, and time
 * formats one listing's start and end in Spanish.
 */
package com.sysalin.tv.aura;

import android.util.Base64;

import org.json.JSONObject;

public final class AuraEpg {
    public static String decode(String v) {
        if (v == null) return "";
        // Only text that could be Base64 is decoded: length at least 4, a multiple of 4, the
        // standard alphabet and up to two trailing '='; anything else comes back unchanged.
        if (v.length() < 4 || v.length() % 4 != 0 || !v.matches("[A-Za-z0-9+/]*={0,2}")) return v;
        try {
            String d = new String(Base64.decode(v, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
            // Invalid UTF-8 shows up as U+FFFD and binary data as control characters; in either
            // case the original text is returned.
            if (d.contains("\uFFFD")) return v;
            for (char c : d.toCharArray()) if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') return v;
            return d;
        } catch (Exception ignored) {
            return v;
        }
    }

    public static org.json.JSONArray rows(JSONObject source) {
        org.json.JSONArray raw = source.optJSONArray("epg_listings");
        java.util.ArrayList<JSONObject> items = new java.util.ArrayList<>();
        if (raw != null)
            for (int i = 0; i < raw.length(); i++) {
                JSONObject row = raw.optJSONObject(i);
                if (row != null)
                    items.add(row);
            }
        // Rows without start_timestamp count as 0 and sort first; List.sort is stable, so equal
        // starts keep their order.
        items.sort((a, b) -> Long.compare(a.optLong("start_timestamp", 0L), b.optLong("start_timestamp", 0L)));
        org.json.JSONArray sorted = new org.json.JSONArray();
        for (JSONObject row : items)
            sorted.put(row);
        return sorted;
    }

    public static String time(JSONObject row) {
        long start = row.optLong("start_timestamp", 0L);
        // Timestamps are seconds, hence the multiplication by 1000; stop falls back to
        // end_timestamp, and without a positive stop only the start is shown. Both formats use the
        // default time zone.
        long stop = row.optLong("stop_timestamp", row.optLong("end_timestamp", 0L));
        if (start <= 0)
            return "Horario no informado";
        String day = new java.text.SimpleDateFormat("EEE dd/MM HH:mm", new java.util.Locale("es")).format(new java.util.Date(start * 1000L));
        String finish = new java.text.SimpleDateFormat("HH:mm", new java.util.Locale("es")).format(new java.util.Date(stop * 1000L));
        return (GenericEpg.isGeneric(row) ? "Bloque orientativo · " : "") + day + (stop > 0 ? " — " + finish : "");
    }
}
