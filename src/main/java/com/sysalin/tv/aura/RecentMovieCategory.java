/*
 * Recognises the recent-releases category by folding its name: NFD decomposition with combining
 * marks removed, upper-cased, then everything but A–Z and 0–9 stripped.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Matches the recent-releases folder across accent and formatting variants. */
public final class RecentMovieCategory {
  private static final Pattern MARKS = Pattern.compile("\\p{M}");
  private static final Pattern DECORATION = Pattern.compile("[^A-Z0-9]");

  public static boolean matches(String categoryName) {
    return matches(categoryName, "movies");
  }

  public static boolean matches(String categoryName, String source) {
    if (!source.equals("movies") && !source.equals("series")) return false;
    if (categoryName == null) return false;
    String folded = Normalizer.normalize(categoryName, Normalizer.Form.NFD);
    folded = MARKS.matcher(folded).replaceAll("").toUpperCase(Locale.ROOT);
    // "Estrenos 2026 ✨" and "estrenos-2026" both fold to ESTRENOS2026; series compares with
    // SERIES2026, and any other source returns false.
    return DECORATION.matcher(folded).replaceAll("")
        .equals(source.equals("series") ? "SERIES2026" : "ESTRENOS2026");
  }

  private RecentMovieCategory() {}
}
