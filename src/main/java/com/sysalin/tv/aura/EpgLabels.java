/*
 * Turns guide rows into display text and decides whether a row carries real programme information.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class EpgLabels {
    /**
     * Each row is deep-copied through its JSON text, so the source rows stay unmarked and only the
     * copies carry the flag and reference.
     */
    public static List<JSONObject> approximate(List<JSONObject> source, String reference) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : source)
            rows.add(new JSONObject(row.toString()).put("_approximate", true)
                    .put("_reference", reference));
        return rows;
    }

    public static String text(JSONObject row, String field) {
        String value = row.optString(field, "");
        // Rows without a _source key are passed through AuraEpg.decode.
        if (!row.has("_source")) value = AuraEpg.decode(value);
        // Only titles get prefixes, and the generic prefix wins over the approximate one.
        if (field.equals("title") && GenericEpg.isGeneric(row))
            return "Generic guide · " + value;
        if (field.equals("title") && row.optBoolean("_approximate", false)) return "≈ " + value;
        return value;
    }

    public static boolean meaningful(String value) {
        // Compares an accent-free, lowercase form with punctuation collapsed to spaces, so "Sin
        // Información." and "NO-DATA" both count as not meaningful.
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        return !Arrays.asList("", "no data", "nodata", "no game today", "no event today",
                "nogametoday", "noeventtoday", "no information", "no program information",
                "no epg", "no program", "sin datos", "sin informacion",
                "sin programacion", "programacion no disponible").contains(normalized);
    }

    public static boolean usable(JSONObject row) {
        // The approximate prefix is stripped before the check, so an approximated placeholder is
        // still rejected.
        return row != null && !GenericEpg.isGeneric(row)
                && meaningful(text(row, "title").replaceFirst("^≈\\s*", ""));
    }

    private EpgLabels() {}
}
