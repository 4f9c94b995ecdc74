/*
 * Turns a match's state, status and clock into short Spanish display strings: value picks the
 * scoreboard text, freshness tags a live clock as current or stale, and needsTeam flags an event
 * whose team name is missing.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

/** Live-match clock and status formatter. */
public final class ArenaClock {
    public static String value(String sport, String state, String status, String clock) {
        if ("post".equals(state)) return "FINAL";
        if (!"in".equals(state)) return "";
        final String normalizedStatus = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
        final String cleanClock = clock == null ? "" : clock.trim();
        // Half time wins over any clock, so status "HT" with clock "45" still shows DESCANSO.
        if (normalizedStatus.equals("HT") || normalizedStatus.equals("HALF TIME")) return "DESCANSO";
        if (!cleanClock.isEmpty()) {
            // A soccer minute like "45+2" gets a prime ("45+2′"); other clocks keep only the text
            // before a spaced hyphen or en dash, so "12:30 - 2nd" gives "12:30".
            if ("Soccer".equals(sport) && cleanClock.matches("[0-9]{1,3}(?:\\+[0-9]{1,2})?")) return cleanClock + "′";
            return cleanClock.split("\\s+[-–]\\s+", 2)[0];
        }
        if (normalizedStatus.equals("1H") || normalizedStatus.equals("FIRST HALF") || normalizedStatus.equals("1ST HALF")) return "1.er T";
        if (normalizedStatus.equals("2H") || normalizedStatus.equals("SECOND HALF") || normalizedStatus.equals("2ND HALF")) return "2.º T";
        return "—";
    }

    public static String freshness(String state, String clock, boolean freshnessKnown) {
        if (!"in".equals(state)) return "";
        if ("—".equals(clock) || clock.isEmpty()) return "Sin minuto";
        return freshnessKnown ? "EN VIVO" : "Último dato";
    }

    public static boolean needsTeam(String eventName, String name) {
        return eventName != null && !eventName.isEmpty() && (name == null || name.isEmpty());
    }

    private ArenaClock() {}
}
