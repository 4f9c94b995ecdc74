/*
 * Selects the live catalog items that matter on one date and builds a single sorted list from
 * them. The constructor drops non-live items, adult items, repeated ids and items that miss the
 * normalized query. It sorts the rest into today or other, parses a schedule for each kept item
 * into the schedule map, and sorts ordered by the schedule's priority and then its timestamp.
 * today and other keep their insertion order; only ordered is sorted.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class DailySignalCatalog {
    /**
     * Case-sensitive lowercase words on word boundaries, applied in sportsFolder to
     * ArenaPolicy.normalize output.
     */
    private static final Pattern SPORTS = Pattern.compile("\\b(?:ppv|espn|dazn|bein|liga|league|champions|rugby|cricket|golf|volleyball|voleibol|cycling|ciclismo|wrestling|wwe|olimpicos|olympics|basket|basketbol)\\b");

    /**
     * Signs of a head-to-head title such as "A vs B", "A at B" or "A @ B"; the @ form needs spaces
     * around it.
     */
    private static final Pattern MATCH = Pattern.compile("(?iu)\\b(?:vs|versus|contra|at)\\b|\\s@\\s");

    public final List<AuraCatalog.Item> today = new ArrayList<>();

    public final List<AuraCatalog.Item> other = new ArrayList<>();

    public final List<AuraCatalog.Item> ordered = new ArrayList<>();

    public final Map<String, DailyEventSchedule> schedule = new HashMap<>();

    public DailySignalCatalog(List<AuraCatalog.Item> items, Map<String, String> categories, String date, String query) {
        // date must be yyyy-MM-dd; fewer than three dash-separated parts, or a non-numeric part,
        // throws here.
        String[] parts = date.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        Map<String, Boolean> known = new HashMap<>();
        // Records, per category id, whether ArenaFolders marks that folder title as an events
        // folder.
        categories.forEach((id, title) -> known.put(id, ArenaFolders.index(title).events));
        Set<String> sports = new HashSet<>();
        categories.forEach((id, title) -> {
            if (sportsFolder(title)) sports.add(id);
        });
        Set<String> seen = new HashSet<>();
        String safeQuery = ArenaPolicy.normalize(query);
        for (AuraCatalog.Item item : items) {
            String category = categories.getOrDefault(item.category, "");
            // seen.add is checked last, so only items that pass the type and adult checks claim an
            // id, and the first such item wins.
            if (!item.type.equals("live")
                    || LiveFolderPolicy.adult(category)
                    || LiveFolderPolicy.adult(item.title)
                    || !seen.add(item.id)) {
                continue;
            }
            // An empty normalized query keeps every item.
            if (!safeQuery.isEmpty()
                    && !ArenaPolicy.normalize(item.title + " " + category).contains(safeQuery)) {
                continue;
            }
            // Precedence: a title dated today wins, then membership in an events folder, then
            // sports-like items with no date in the title.
            if (EventTitleDate.today(item.title, year, month, day)) {
                today.add(item);
            } else if (known.getOrDefault(item.category, false)) {
                other.add(item);
            } else if ((sports.contains(item.category)
                    || !PpvFolders.league(item.title).equals("Otros"))
                    && !EventTitleDate.hasDate(item.title)) {
                DailyEventSchedule stamp = DailyEventSchedule.parse(item.title, date);
                // Sports-like items are kept only when they look like an event: live, timed, or a
                // matchup title.
                if (stamp.live || stamp.timestamp != Long.MAX_VALUE || MATCH.matcher(item.title).find()) {
                    other.add(item);
                }
            }
        }
        ordered.addAll(today);
        ordered.addAll(other);
        // Each kept item is parsed again here so the comparator can look up its schedule; ids in
        // ordered are unique because of the seen check.
        for (AuraCatalog.Item item : ordered) {
            schedule.put(item.id, DailyEventSchedule.parse(item.title, date));
        }
        // The order is live, then timed by start, then untimed. List.sort is stable, so on equal
        // keys today's items stay ahead of other items.
        ordered.sort(Comparator
                .comparingInt((AuraCatalog.Item item) -> schedule.get(item.id).priority())
                .thenComparingLong(item -> schedule.get(item.id).timestamp));
    }

    /**
     * True when the title is an events or sports folder, names a known league, or contains one of
     * the SPORTS words.
     */
    public static boolean sportsFolder(String category) {
        ArenaFolders.Folder folder = ArenaFolders.index(category);
        return folder.events
                || folder.sports
                || !PpvFolders.league(category).equals("Otros")
                || SPORTS.matcher(ArenaPolicy.normalize(category)).find();
    }
}
