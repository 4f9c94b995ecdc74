/*
 * Reads EPG event lists to find the programme airing now on a channel and compares programme
 * titles across channels; suggestion code uses current to get a channel's title and matches to
 * decide whether two channels air the same specific show.
 */
package com.sysalin.tv.aura;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class ChannelProgrammeHints {

    private ChannelProgrammeHints() {
    }

    /**
     * Returns the title of the first usable event whose window contains nowSeconds. Approximate or
     * archived events are skipped, and "" means there is no current programme.
     */
    public static String current(List<JSONObject> events, long nowSeconds) {
        if (events == null) return "";
        for (JSONObject event : events) {
            if (event == null || event.optBoolean("_approximate") || event.optBoolean("_archived")
                    || !EpgLabels.usable(event)) continue;
            long start = event.optLong("start_timestamp");
            // Prefers stop_timestamp and falls back to end_timestamp; with neither the end is 0
            // and the check below rejects the event.
            long end = event.optLong("stop_timestamp", event.optLong("end_timestamp"));
            if (start > 0 && start <= nowSeconds && end > nowSeconds && end > start) {
                return EpgLabels.text(event, "title");
            }
        }
        return "";
    }

    public static boolean matches(String reference, String channelProgramme) {
        String left = ArenaPolicy.normalize(reference);
        String right = ArenaPolicy.normalize(channelProgramme);
        // Both sides must normalize to the same text of at least 12 characters and two words, so
        // short or one-word titles never match.
        if (left.length() < 12 || left.split(" ").length < 2 || !left.equals(right)) return false;
        return !Arrays.asList("programacion del canal", "programacion en vivo", "programacion deportiva",
                "tv en vivo", "deportes en vivo", "transmision en vivo").contains(left);
    }
}
