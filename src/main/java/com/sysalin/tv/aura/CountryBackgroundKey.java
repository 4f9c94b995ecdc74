/*
 * Chooses a background art key for a folder: with a two-letter country code it gives "stadium_"
 * plus the lowercased code for sports folders and "country_" otherwise; without one it defers to
 * CategoryArtPolicy.folder(title).
 */
package com.sysalin.tv.aura;

import java.util.Locale;

public final class CountryBackgroundKey {

    private CountryBackgroundKey() {
    }

    public static String of(String countryCode, String parentTitle, String title) {
        if (countryCode == null || !countryCode.matches("(?i)[a-z]{2}")) {
            return CategoryArtPolicy.folder(title);
        }
        String icon = FolderPresentation.icon(title, parentTitle);
        boolean sports = icon.equals("sport") || icon.equals("baseball")
                || title.matches("(?iu).*\\b(deportes?|sports?|nba|nfl|nhl|mlb|mls|ncaa|dazn|dsports)\\b.*");
        return (sports ? "stadium_" : "country_") + countryCode.toLowerCase(Locale.ROOT);
    }
}
