/*
 * Filters and trims guide rows by time. real keeps meaningful, non-generic rows with a positive
 * start and an end after that start, sorted by start. Every other method works on that filtered
 * list to keep a bounded window, pick between two guide versions, or pull the final day of an
 * expired guide.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public final class EpgHistory {
    public static List<JSONObject> real(List<JSONObject> source) {
        List<JSONObject> rows = new ArrayList<>();
        if (source != null)
            for (JSONObject row : source)
                if (row != null && EpgLabels.usable(row) && !GenericEpg.isGeneric(row)
                        && row.optLong("start_timestamp") > 0
                        && end(row) > row.optLong("start_timestamp")) rows.add(row);
        rows.sort(Comparator.comparingLong(row -> row.optLong("start_timestamp")));
        return rows;
    }

    public static long end(JSONObject row) {
        // stop_timestamp wins, end_timestamp is the fallback, and a row with neither ends at 0.
        return row.optLong("stop_timestamp", row.optLong("end_timestamp"));
    }

    public static List<JSONObject> retained(List<JSONObject> source, long now) {
        List<JSONObject> past = new ArrayList<>(), future = new ArrayList<>();
        // Keeps up to the first 72 unfinished rows in start order. It keeps the most recent past
        // rows, up to 8, or up to 80 when nothing is upcoming; for example, 100 past rows and no
        // future rows keep the last 80.
        for (JSONObject row : real(source))
            if (end(row) <= now) past.add(row);
            else if (future.size() < 72) future.add(row);
        int pastLimit = future.isEmpty() ? 80 : 8;
        List<JSONObject> rows = new ArrayList<>(
                past.subList(Math.max(0, past.size() - pastLimit), past.size()));
        rows.addAll(future);
        return rows;
    }

    public static boolean archived(List<JSONObject> source, long now) {
        List<JSONObject> rows = real(source);
        // An empty real list is not archived, so a missing guide never counts as expired.
        return !rows.isEmpty() && rows.stream().allMatch(row -> end(row) <= now);
    }

    public static List<JSONObject> choose(List<JSONObject> current, List<JSONObject> fresh, long now) {
        List<JSONObject> currentRows = real(current), freshRows = real(fresh);
        // The current guide wins while it has anything upcoming; otherwise whichever ends later
        // wins, and ties go to current. Both results are filtered, sorted copies, not the inputs.
        if (EpgFallbackPolicy.hasUpcoming(currentRows, now)) return currentRows;
        if (EpgFallbackPolicy.hasUpcoming(freshRows, now)) return freshRows;
        long currentEnd = currentRows.stream().mapToLong(EpgHistory::end).max().orElse(0);
        long freshEnd = freshRows.stream().mapToLong(EpgHistory::end).max().orElse(0);
        return currentEnd >= freshEnd ? currentRows : freshRows;
    }

    public static List<JSONObject> latest(List<JSONObject> source, int count, TimeZone zone) {
        List<JSONObject> rows = real(source);
        if (rows.isEmpty() || count <= 0) return Collections.emptyList();
        Calendar reference = Calendar.getInstance(zone);
        // The reference is the calendar day, in the given zone, of the latest start;
        // start_timestamp is in seconds, hence * 1000.
        reference.setTimeInMillis(rows.get(rows.size() - 1).optLong("start_timestamp") * 1000);
        List<JSONObject> day = new ArrayList<>();
        Calendar current = Calendar.getInstance(zone);
        for (JSONObject row : rows) {
            current.setTimeInMillis(row.optLong("start_timestamp") * 1000);
            if (current.get(Calendar.ERA) == reference.get(Calendar.ERA)
                    && current.get(Calendar.YEAR) == reference.get(Calendar.YEAR)
                    && current.get(Calendar.DAY_OF_YEAR) == reference.get(Calendar.DAY_OF_YEAR)) day.add(row);
        }
        // Takes the last count rows of that day; for example, count 8 with 11 rows that day
        // returns the 4th through the 11th in start order.
        return new ArrayList<>(day.subList(Math.max(0, day.size() - count), day.size()));
    }

    private EpgHistory() {}
}
