/*
 * Decides whether an event fits the chosen schedule filter, comparing dates as strings against
 * today; upcoming-date mode and "Mis equipos" are decided before the canonical-date requirement
 * that every other filter needs.
 */
package com.sysalin.tv.aura;

public final class ArenaSchedulePolicy {
    public static boolean accepts(String filter, String eventDate, String today, long start, long now,
                           String state, boolean followed, boolean canonicalDate, boolean datePresent, boolean upcomingDates) {
        if (upcomingDates) return eventDate.compareTo(today) >= 0;
        if ("Mis equipos".equals(filter)) return followed && eventDate.compareTo(today) >= 0;
        // Without a canonical feed date, a raw provider timestamp is not a safe
        // local-calendar decision.
        if (!canonicalDate || !datePresent) return false;
        if ("Próximos".equals(filter)) return start > now && "pre".equals(state);
        if ("En vivo".equals(filter)) return "in".equals(state) && eventDate.equals(today);
        // Any filter not named above falls back to today's events.
        return eventDate.equals(today);
    }
    private ArenaSchedulePolicy() {}
}
