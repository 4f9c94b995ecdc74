/*
 * Checks dates written in event titles against a given calendar day. The static block maps English
 * and Spanish month names and abbreviations to month numbers and builds a named-date pattern from
 * them. today checks numeric dates first and named-month dates second, and hasDate reports whether
 * either kind appears.
 */
package com.sysalin.tv.aura;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks that every date written in a title is the given day. */
public final class EventTitleDate {
  /**
   * The lookahead also rules out '/' and '-', so part of a longer run of slashes or dashes is not
   * taken as a date.
   */
  private static final Pattern DATE = Pattern.compile(
      "(?<![0-9])(?:(20[0-9]{2})[-/](0?[1-9]|1[0-2])[-/](0?[1-9]|[12][0-9]|3[01])"
          + "|([0-9]{1,2})[-/]([0-9]{1,2})(?:[-/](20[0-9]{2}))?)(?![0-9/\\-])");
  private static final String[][] MONTHS = {{"jan","january","ene","enero"},{"feb","february","febrero"},{"mar","march","marzo"},{"apr","april","abr","abril"},{"may","mayo"},{"jun","june","junio"},{"jul","july","julio"},{"aug","august","ago","agosto"},{"sep","sept","september","septiembre"},{"oct","october","octubre"},{"nov","november","noviembre"},{"dec","december","dic","diciembre"}};
  private static final Map<String, Integer> months = new HashMap<>();
  private static final Pattern named;
  static {
    for (int i = 0; i < MONTHS.length; i++) for (String m : MONTHS[i]) months.put(m, i + 1);
    StringBuilder joined = new StringBuilder();
    // HashMap order is unspecified, but the boundary or separator required after the month makes
    // the regex move on from "sep" to "sept", so the key order does not change what matches.
    for (String month : months.keySet()) { if (joined.length() > 0) joined.append("|"); joined.append(month); }
    String all = joined.toString();
    named = Pattern.compile("(?i)\\b(?:([0-3]?[0-9])(?:\\s+de)?[ .-]+(" + all
        + ")|(" + all + ")[ .-]+([0-3]?[0-9]))\\b(?:[ ,.-]+(20[0-9]{2})\\b)?");
  }
  private EventTitleDate() {}
  public static boolean hasDate(String title) { return DATE.matcher(title).find() || named.matcher(title).find(); }
  public static boolean today(String title, int year, int month, int day) {
    // Returns true only when at least one date is found and every date equals the given day; a
    // title with no date gives false.
    if (title == null) return false; boolean found = false; Matcher m = DATE.matcher(title);
    while (m.find()) { int y, mm, d;
      if (m.group(1) != null) { y = Integer.parseInt(m.group(1)); mm = Integer.parseInt(m.group(2)); d = Integer.parseInt(m.group(3)); }
      else { int first = Integer.parseInt(m.group(4)), second = Integer.parseInt(m.group(5)); y = m.group(6) == null ? year : Integer.parseInt(m.group(6));
        // Both parts could be a month: ambiguous unless equal
        if (first <= 12 && second <= 12 && first != second) return false;
        // A first part over 12 must be the day, so "25/12" is read as 25 December and "12/25" as
        // December 25; "05/05" passes because both readings agree.
        if (first > 12) { d = first; mm = second; } else { mm = first; d = second; } }
      // Non-lenient validation rejects impossible days such as 2/30 rather than rolling them into
      // the next month.
      GregorianCalendar c = new GregorianCalendar(); c.clear(); c.setLenient(false); c.set(y, mm - 1, d); try { c.getTime(); } catch (IllegalArgumentException invalid) { return false; }
      // One mismatch rejects the whole title; a missing year was set to the given year above, so
      // only day and month decide.
      if (y != year || mm != month || d != day) return false; found = true; }
    // Named dates such as "25 de diciembre" or "Dec 25" are checked the same way, and their year
    // is compared only when it is written.
    m = named.matcher(title); while (m.find()) { int d = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(4)); String name = m.group(2) != null ? m.group(2) : m.group(3);
      if (d != day || months.get(name.toLowerCase(Locale.ROOT)) != month || (m.group(5) != null && Integer.parseInt(m.group(5)) != year)) return false; found = true; }
    return found;
  }
}
