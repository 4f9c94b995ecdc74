/*
 * Derives a sortable release key from a date string or, failing that, a year in the title.
 */
package com.sysalin.tv.aura;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReleaseOrder {
    private static final Pattern DATE = Pattern.compile(
            "^((?:19|20)\\d{2})(?:[-/](0?[1-9]|1[0-2])(?:[-/](0?[1-9]|[12]\\d|3[01]))?)?(?:$|[ T].*)");
    private static final Pattern TITLE_YEAR = Pattern.compile("[\\[(]((?:19|20)\\d{2})[\\])]|\\s((?:19|20)\\d{2})\\s*$");

    static String date(String... values) {
        String result = "";
        for (String value : values) {
            value = value == null ? "" : value.trim();
            // Takes the first date-like value but lets a longer one replace a bare year: ("2019",
            // "2019-05-02") gives "2019-05-02".
            if (DATE.matcher(value).matches() && (result.isEmpty() || result.length() == 4 && value.length() > 4)) {
                result = value;
            }
        }
        return result;
    }

    static int key(String date, String title) {
        Matcher matcher = DATE.matcher(date == null ? "" : date.trim());
        if (matcher.matches()) {
            // Packs year, month and day as yyyymmdd with missing parts as 0, so "2021-3" gives
            // 20210300.
            return Integer.parseInt(matcher.group(1)) * 10000
                    + part(matcher.group(2)) * 100 + part(matcher.group(3));
        }
        Matcher year = TITLE_YEAR.matcher(title);
        // A title like "Film (2008)" or ending in " 2008" gives 20080000; no year gives 0.
        return year.find() ? part(year.group(1) != null ? year.group(1) : year.group(2)) * 10000 : 0;
    }

    private static int part(String value) { return value == null ? 0 : Integer.parseInt(value); }
}
