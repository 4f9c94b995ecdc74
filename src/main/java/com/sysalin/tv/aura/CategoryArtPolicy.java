/*
 * Picks an art key for live-TV categories and channels. It matches sport words, and the single
 * country ArenaFolders finds in a name, against text already passed through ArenaPolicy.normalize.
 */
package com.sysalin.tv.aura;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class CategoryArtPolicy {
    private CategoryArtPolicy() {}

    private static boolean has(String value, String pattern) {
        // Each alternative must stand as a whole word. For example, "formula" matches "Formula 1"
        // but not "formulario".
        return Pattern.compile("\\b(?:" + pattern + ")\\b").matcher(ArenaPolicy.normalize(value)).find();
    }

    public static String sport(String name) {
        // Checks run in order and the first match wins. For example, "NBA y NFL" gives
        // sport_basketball.
        if (has(name, "basketball|baloncesto|nba|wnba")) return "sport_basketball";
        if (has(name, "american football|futbol americano|nfl|ncaaf")) return "sport_football";
        if (has(name, "baseball|beisbol|mlb")) return "sport_baseball";
        if (has(name, "motorsport|motor|formula|f1|nascar|motogp")) return "sport_motor";
        if (has(name, "hockey|nhl")) return "sport_hockey";
        if (has(name, "tennis|tenis|atp|wta")) return "sport_tennis";
        if (has(name, "fighting|boxeo|boxing|mma|ufc|lucha")) return "sport_fighting";
        if (has(name, "golf|pga")) return "sport_golf";
        if (has(name, "cricket|criquet")) return "sport_cricket";
        if (has(name, "rugby")) return "sport_rugby";
        if (has(name, "volleyball|voleibol")) return "sport_volleyball";
        return "sports";
    }

    public static String folder(String name) {
        Set<String> countries = ArenaFolders.index(name).countries;
        // A name with exactly one detected country gets a prefix plus that country in lower case.
        // For example, a single country "AR" in a name that also mentions futbol gives
        // "stadium_ar".
        if (countries.size() == 1)
            return (has(name, "deportes?|sports?|futbol|soccer|nba|nfl|nhl|mlb|stadium|estadio")
                    ? "stadium_" : "country_")
                    + countries.iterator().next().toLowerCase(Locale.ROOT);
        String sport = sport(name);
        // Names with no single country and no specific sport go to LiveBackdropPolicy with an
        // empty channel.
        return sport.equals("sports") ? LiveBackdropPolicy.choose("", name) : sport;
    }

    public static String live(String channel, String folder) {
        String folderArt = folder(folder);
        // A country or stadium key from the folder overrides anything in the channel name.
        // Otherwise a specific sport in the channel name wins over the folder's own choice.
        if (folderArt.startsWith("country_") || folderArt.startsWith("stadium_")) return folderArt;
        String sport = sport(channel);
        if (!sport.equals("sports")) return sport;
        return !folderArt.startsWith("sport_")
                ? LiveBackdropPolicy.choose(channel, folder)
                : folderArt;
    }
}
