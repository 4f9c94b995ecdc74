/*
 * Sorts pay-per-view titles into league folders by testing each title against an ordered table of
 * case-insensitive word patterns; the first match wins and anything else lands in Otros.
 * matchesLive filters a live-league query by title and then by category, and available lists only
 * folders that some title falls into, in table order with Otros last.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class PpvFolders {
    private static final LinkedHashMap<String, Pattern> RULES = new LinkedHashMap<>();
    public static final List<String> LIVE_LEAGUES =
            Collections.unmodifiableList(Arrays.asList("NFL", "NHL", "NBA", "MLB", "MLS", "WNBA"));
    static {
        // NBA comes before WNBA, yet "WNBA" still reaches its own rule because NBA's lookbehind
        // rejects the preceding W.
        add("NBA", "NBA");
        add("WNBA", "WNBA");
        add("NHL", "NHL");
        add("NFL", "NFL");
        add("MLB", "MLB");
        add("MLS", "MLS|MAJOR LEAGUE SOCCER");
        add("NCAA", "NCAA|NCAAF|NCAAB");
        add("UFC", "UFC");
        add("MMA", "MMA");
        add("Boxeo", "BOXEO|BOXING");
        add("Fútbol", "SOCCER|FUTBOL|FÚTBOL");
        add("Tenis", "TENNIS|TENIS|ATP|WTA");
        add("Motor", "F1|FORMULA 1|FÓRMULA 1|NASCAR|MOTOGP");
    }
    private static void add(String league, String terms) {
        // The lookbehind rejects a letter or digit before the term but the lookahead only a letter
        // after it, so "NFL2024" matches NFL while "NFLX" does not.
        String clean = "(?<![\\p{L}\\p{N}])(?:" + terms + ")(?![\\p{L}])";
        // (?iu) makes case folding Unicode-aware, so FÚTBOL also matches a lower-case "fútbol".
        RULES.put(league, Pattern.compile("(?iu)" + clean));
    }
    private PpvFolders() {}
    public static String league(String title) {
        for (Map.Entry<String, Pattern> item : RULES.entrySet()) {
            // A null title is matched as an empty string and so lands in Otros.
            if (item.getValue().matcher(title == null ? "" : title).find()) return item.getKey();
        }
        return "Otros";
    }
    public static boolean matchesLive(String query, String title, String category) {
        // A title naming a live league selects only that league's results.
        for (String league : LIVE_LEAGUES) {
            // The first live league found in LIVE_LEAGUES order decides, and the category is never
            // consulted once one matches.
            if (RULES.get(league).matcher(title).find()) return league.equals(query);
        }
        // Only when the title names no live league does the category decide, and only for a query
        // that is itself a live league.
        return LIVE_LEAGUES.contains(query) && RULES.get(query).matcher(category).find();
    }
    public static String label(String league) { return league.equals("Otros") ? "Otros PPV" : "PPV " + league; }
    public static List<String> available(List<String> titles) {
        Set<String> present = new HashSet<>();
        for (String title : titles) present.add(league(title));
        ArrayList<String> out = new ArrayList<>();
        // Walking RULES rather than the set gives the fixed table order.
        for (String league : RULES.keySet()) if (present.contains(league)) out.add(league);
        if (present.contains("Otros")) out.add("Otros");
        return out;
    }
}
