/*
 * Turns raw rating strings into a one-decimal score out of ten, doubling five-star values, and
 * first tries the primary, then compatibility, then five-star field.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

public final class RatingValue {
  private RatingValue() {}

  public static String normalize(String raw, boolean fiveStar) {
    try {
      double value = Double.parseDouble(raw);
      if (fiveStar) value *= 2;
      // Unparsable, null, non-positive or above-ten values give an empty string: five-star "4.35"
      // becomes "8.7", while "0" or "11" gives "".
      return Double.isFinite(value) && value > 0 && value <= 10
        ? String.format(Locale.ROOT, "%.1f", value) : "";
    } catch (Exception ignored) { return ""; }
  }

  public static String first(String primary, String compatibility, String fiveStar) {
    String value = normalize(primary, false);
    return value.isEmpty() ? (value = normalize(compatibility, false)).isEmpty()
      ? normalize(fiveStar, true) : value : value;
  }
}
