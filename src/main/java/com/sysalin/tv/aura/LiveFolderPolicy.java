/*
 * Sorts playlist source folders into merged live groups and orders them for display. groups walks
 * sources and names in parallel, derives a country code, and picks a kind and label from ordered
 * keyword rules. It builds an id from country, kind and a key, and sources sharing an id land in
 * one Group. The other helpers give country display names, flag emoji, quality tags and cleaned
 * channel names.
 */
package com.sysalin.tv.aura;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LiveFolderPolicy {
    public static final class Group {
        public final String id; public final String country; public final String label; public final String kind;
        public final List<String> sources = new ArrayList<>();
        Group(String id, String country, String label, String kind) { this.id = id; this.country = country; this.label = label; this.kind = kind; }
    }
    /**
     * Matches adult words in any case, with or without the accent, or "18+" and "+18" with
     * optional spaces.
     */
    private static final Pattern ADULT = Pattern.compile("(?iu)(?:\\b(?:adultos?|adults?|xxx|er[oó]tic[oa]?|porn(?:ografia|ography)?)\\b|18\\s*\\+|\\+\\s*18)");
    private LiveFolderPolicy() {}
    public static boolean adult(String raw) { return raw != null && ADULT.matcher(raw).find(); }
    /**
     * Gives a code only when ArenaFolders.index finds exactly one country; zero or several give
     * "".
     */
    public static String countryCode(String raw) { Set<String> c = ArenaFolders.index(raw).countries; return c.size() == 1 ? c.iterator().next() : ""; }
    public static String countryName(String code) { return countryName(code, false); }
    public static String countryName(String code, boolean english) {
        // Names are Spanish unless english is set; an empty code gives "".
        return code.isEmpty() ? "" : new Locale("", code).getDisplayCountry(english ? Locale.ENGLISH : new Locale("es"));
    }
    public static String flag(String code) {
        if (!code.matches("[A-Z]{2}")) return "";
        // 127397 is the distance from 'A' (65) to regional indicator A (U+1F1E6), so each letter
        // of "UY" maps to its indicator and the pair renders as a flag.
        return new String(Character.toChars(127397 + code.charAt(0))) + new String(Character.toChars(127397 + code.charAt(1)));
    }
    /**
     * The pattern must match somewhere in the whole string, bounded by word breaks.
     */
    private static boolean has(String t, String p) { return t.matches(".*\\b(" + p + ")\\b.*"); }
    /**
     * True when the normalized name holds only the country's names or codes, the extra short
     * forms, digits and generic list words such as "tv", "hd" or "opcion". Such a folder is a
     * plain catch-all for its country.
     */
    private static boolean general(String t, String code) {
        String[] tokens = {countryName(code), new Locale("", code).getDisplayCountry(Locale.ENGLISH), code, code.equals("US") ? "USA" : "", code.equals("UY") ? "URU" : "", code.equals("AR") ? "ARG" : "", code.equals("GB") ? "UK" : ""};
        for (String token : tokens) { String p = ArenaPolicy.normalize(token); if (!p.isEmpty()) t = t.replaceAll("\\b" + Pattern.quote(p) + "\\b", " "); }
        t = t.replaceAll("[0-9]", " ").replaceAll("\\b(op|opcion|opciones|option|options|lista|listas|list|lists|tv|general|canales|channels|nacionales|national|premium|hd|fhd|sd)\\b", " ").replaceAll("[0-9\\s]", "");
        return t.isEmpty();
    }
    /**
     * names must have at least as many entries as sources; index i pairs a source with its display
     * name.
     */
    public static List<Group> groups(List<String> sources, List<String> names) {
        Map<String, Group> out = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            String name = names.get(i), t = ArenaPolicy.normalize(name), country = countryCode(name);
            // Groups that keep their own source in the key are not merged with others
            String kind, label = name, key = "";
            // ABC, CBS, NBC or PBS with no detected country counts as US.
            if (country.isEmpty() && has(t, "abc|cbs|nbc|pbs")) country = "US";
            // The first matching rule wins. Adult folders drop their country so they all merge
            // into one group. Sports folders merge per country ("USA Sports" or "Deportes") and
            // stay per source when there is no country.
            if (adult(name)) { kind = "adult"; label = "Adultos"; country = ""; }
            else if (has(t, "ppv|pay per view")) { kind = "ppv"; key = sources.get(i); }
            else if (has(t, "eventos|events")) { kind = "event"; key = sources.get(i); }
            else if (has(t, "deportes|deporte|sports|sport|espn|fox sports|nfl|nba|mlb|nhl")) { kind = "sport"; if (country.equals("US")) label = "USA Sports"; else if (!country.isEmpty()) label = "Deportes"; else key = sources.get(i); }
            else if (country.equals("US") && has(t, "kids|kid|children|infantil|infantiles")) { kind = "kids"; label = "Kids"; }
            else if (country.equals("US") && has(t, "entertainment|entertaiment|enterteiment|entretenimiento")) { kind = "entertainment"; label = "Entertainment"; }
            else if (country.equals("US") && has(t, "local|locals|abc|cbs|nbc|pbs|fox affiliates")) { kind = "local"; label = "USA Local"; }
            else if (country.equals("US") && has(t, "geo")) { kind = "geo"; label = "USA Geo"; }
            else if (has(t, "news|noticias|informacion")) { kind = "news"; key = sources.get(i); }
            else if (has(t, "movies|movie|peliculas|cine|cinema")) { kind = "movie"; key = sources.get(i); }
            else if (country.isEmpty()) { key = sources.get(i); if (has(t, "kids|infantil|infantiles")) kind = "kids"; else if (has(t, "music|musica")) kind = "music"; else kind = "tv"; }
            else if (general(t, country)) { kind = "tv"; label = "TV general"; }
            else { key = sources.get(i); if (has(t, "music|musica")) kind = "music"; else if (has(t, "kids|infantil|infantiles")) kind = "kids"; else if (has(t, "entertainment|entretenimiento")) kind = "entertainment"; else kind = "tv"; }
            // For example, two folders that both resolve to UY sports share "@merge:UY:sport:" and
            // merge. A PPV folder instead ends with its own source.
            String id = "@merge:" + country + ":" + kind + ":" + key;
            // The first folder seen fixes the group's label; later folders only add their sources.
            Group group = out.get(id); if (group == null) out.put(id, group = new Group(id, country, label, kind));
            group.sources.add(sources.get(i));
        }
        List<Group> result = new ArrayList<>(out.values());
        // Primary strength ignores accents and case when comparing.
        Collator c = Collator.getInstance(new Locale("es")); c.setStrength(Collator.PRIMARY);
        // Groups with no country sort last. Then comes the Spanish country name, then "tv" groups
        // first within a country, then the label.
        result.sort((a, b) -> { int i = c.compare(countryName(a.country), countryName(b.country)); if (a.country.isEmpty() != b.country.isEmpty()) return a.country.isEmpty() ? 1 : -1; if (i != 0) return i; if (a.kind.equals("tv") != b.kind.equals("tv")) return a.kind.equals("tv") ? -1 : 1; return c.compare(a.label, b.label); });
        return result;
    }
    public static String quality(String title) {
        String t = title.toUpperCase(Locale.ROOT);
        // Checked first so "FULL HD" reports FHD; the loop would find only the bare HD.
        if (t.matches(".*\\bFULL\\s*HD\\b.*")) return "FHD";
        // Tiers are listed high to low, so a title with "4K" and "HD" reports "4K". Word
        // boundaries keep "HD" from matching inside "FHD".
        for (String item : new String[]{"8K", "4K", "UHD", "FHD", "HD", "SD"})
            if (t.matches(".*\\b" + item + "\\b.*")) return item;
        return "";
    }
    public static String channel(String raw) { return ChannelNames.clean(raw); }
}
