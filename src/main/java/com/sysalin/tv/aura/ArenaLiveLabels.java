package com.sysalin.tv.aura;

import java.util.Locale;

/** Live-match labels for scores and status. */
public final class ArenaLiveLabels {
    /** Score line, or "vs" before the event or when either score is missing. */
    public static String score(String state, String home, String away) {
        // The scores are checked after trimming but printed as given.
        if ("pre".equals(state) || home == null || away == null || home.trim().isEmpty() || away.trim().isEmpty()) return "vs";
        return home + " – " + away;
    }

    /** Status label prefixed with the freshness of the live data. */
    public static String label(String sport, String state, String status, String clockLabel, boolean freshnessKnown) {
        // Any state other than "post" or "in" gets the unconfirmed label.
        if ("post".equals(state)) return "FINALIZADO";
        if (!"in".equals(state)) return "Estado por confirmar";
        final String period = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
        final String clock = clockLabel == null ? "" : clockLabel.trim();
        final String text;
        if (period.equals("HT") || period.equals("HALF TIME")) text = "DESCANSO";
        else if (!clock.isEmpty()) text = "Soccer".equals(sport) && clock.matches("[0-9]{1,3}(?:\\+[0-9]{1,2})?") ? clock + "′" : clock;
        else text = "Tiempo no informado";
        // Every live label carries a prefix, "EN VIVO" when the data is known fresh and "Último
        // dato" otherwise.
        return (freshnessKnown ? "EN VIVO · " : "Último dato · ") + text;
    }

    private ArenaLiveLabels() {}
}
