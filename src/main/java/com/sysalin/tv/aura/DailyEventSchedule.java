/*
 * Derives a start time and a live flag from a free-text event title for one day. parse finds the
 * first clock time, optionally followed by a zone word, and turns it into epoch milliseconds in
 * that zone on the given yyyy-MM-dd day, with a display string in the default locale. A title with
 * no readable time gets Long.MAX_VALUE and a fixed placeholder label. priority ranks live first,
 * then timed, then untimed, so callers can sort by priority and then by timestamp.
 */
package com.sysalin.tv.aura;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DailyEventSchedule {
    /**
     * Groups 1-3 match a 12-hour time with a or p, optional minutes and optional dots ("9pm",
     * "10:30 a.m."). Groups 4-5 match a 24-hour HH:mm, and group 6 holds an optional zone word.
     * The lookarounds reject a digit, colon or slash on either side, so a fragment like "12/05"
     * does not match.
     */
    private static final Pattern CLOCK = Pattern.compile("(?i)(?<![\\d:/])(?:(1[0-2]|0?[1-9])(?::([0-5]\\d))?\\s*([ap])\\.?m\\.?|([01]?\\d|2[0-3]):([0-5]\\d))(?:\\s+(UTC|GMT|EST|EDT|ET|CST|CDT|CT|MST|MDT|MT|PST|PDT|PT)\\b)?(?![\\d:/])");

    private static final Pattern LIVE = Pattern.compile("(?iu)(?<![\\p{L}\\d])(?:EN\\s+VIVO|LIVE|EN\\s+DIRECTO)(?![\\p{L}\\d])");

    private static final Pattern DONE = Pattern.compile("(?iu)(?<![\\p{L}\\d])(?:FINALIZADO|FINALIZADA|TERMINADO|FINISHED|ENDED|REPLAY|REPETICI[ÓO]N)(?![\\p{L}\\d])");

    public final long timestamp;

    public final String time;

    public final boolean live;

    private DailyEventSchedule(long value, String display, boolean active) {
        timestamp = value;
        time = display;
        live = active;
    }

    public static DailyEventSchedule parse(String value, String day) {
        String text = value == null ? "" : value;
        // Live requires a live marker and no finished or replay marker, so a title with "LIVE" and
        // "REPLAY" is not live.
        boolean active = LIVE.matcher(text).find() && !DONE.matcher(text).find();
        Matcher matcher = CLOCK.matcher(text);
        if (matcher.find()) {
            try {
                // Group 1 is set only for the 12-hour form; otherwise the hour comes from group 4.
                int hour = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(4));
                int minute = Integer.parseInt(matcher.group(1) != null
                        ? (matcher.group(2) == null ? "0" : matcher.group(2))
                        : matcher.group(5));
                if (matcher.group(3) != null) {
                    // Converts to 24-hour time: 12am gives 0, 12pm gives 12, and 9pm gives 9 % 12
                    // + 12 = 21.
                    hour = hour % 12 + (matcher.group(3).equalsIgnoreCase("p") ? 12 : 0);
                }
                String zone = matcher.group(6);
                TimeZone timeZone = TimeZone.getDefault();
                if (zone != null) {
                    String code = zone.toUpperCase(Locale.US);
                    // Generic zone words become region IDs, so daylight saving follows the given
                    // day; the specific abbreviations become fixed offsets. UTC, GMT and EST go to
                    // getTimeZone unchanged.
                    if (code.equals("ET")) code = "America/New_York";
                    else if (code.equals("CT")) code = "America/Chicago";
                    else if (code.equals("MT")) code = "America/Denver";
                    else if (code.equals("PT")) code = "America/Los_Angeles";
                    else if (code.equals("EDT")) code = "GMT-04:00";
                    else if (code.equals("CDT")) code = "GMT-05:00";
                    else if (code.equals("MDT")) code = "GMT-06:00";
                    else if (code.equals("PDT")) code = "GMT-07:00";
                    else if (code.equals("CST")) code = "GMT-06:00";
                    else if (code.equals("MST")) code = "GMT-07:00";
                    else if (code.equals("PST")) code = "GMT-08:00";
                    timeZone = TimeZone.getTimeZone(code);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                // Strict parsing makes an impossible day such as 2024-02-30, or a malformed day,
                // throw and fall through to the placeholder instead of rolling over.
                format.setLenient(false);
                format.setTimeZone(timeZone);
                Date date = format.parse(day + String.format(Locale.US, " %02d:%02d", hour, minute));
                if (date != null) {
                    // The display string is formatted in the default zone, so a 21:00 ET start may
                    // show a different local hour.
                    return new DailyEventSchedule(date.getTime(),
                            new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date), active);
                }
            } catch (Exception ignored) {
            }
        }
        // Long.MAX_VALUE marks an unknown time and sorts untimed entries last; the live flag is
        // still kept.
        return new DailyEventSchedule(Long.MAX_VALUE, "Horario por confirmar", active);
    }

    /**
     * Lower values come first in ascending sorts: 0 live, 1 timed, 2 neither.
     */
    public int priority() {
        if (live) return 0;
        if (timestamp != Long.MAX_VALUE) return 1;
        return 2;
    }

    private DailyEventSchedule() {
        this(Long.MAX_VALUE, "Horario por confirmar", false);
    }
}
