/*
 * Matches live catalog items that carry the same channel or the same match. The constructor
 * describes each accepted live item with a country code, a cleaned title key and a brand family,
 * and indexes the entries by id and by family. find lists the queried item first, then EventSearch
 * hits, then other members of its family ranked by country agreement and key equality; the family
 * step is skipped when the title itself is an event.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Relaciona señales en vivo equivalentes por familia, país y evento. */
public final class SignalIndex {
    /**
     * country is an uppercase code, or empty when it is unknown or the title names several
     * countries; key is the cleaned title, e.g. "espn 2"; family is a brand or the key, and is
     * empty when generic.
     */
    public static final class Entry {
        public final AuraCatalog.Item item;
        public final String country, folder, key, family;
        public final boolean sports;

        private Entry(
                AuraCatalog.Item item, String country, String folder, String key, String family,
                boolean sports) {
            this.item = item;
            this.country = country;
            this.folder = folder;
            this.key = key;
            this.family = family;
            this.sports = sports;
        }
    }

    /**
     * Rank 0 marks the queried item; event hits keep the EventSearch rank and count as exact up to
     * 6; family matches range from 10 to 45.
     */
    public static final class Match {
        public final Entry entry;
        public final boolean exact;
        public final int rank;

        private Match(Entry entry, boolean exact, int rank) {
            this.entry = entry;
            this.exact = exact;
            this.rank = rank;
        }
    }

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORD = Pattern.compile("[^a-z0-9]+");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    private static final Pattern OPTIONS = Pattern.compile(
            "\\b(?:opcion|option|op)\\s*[1-9]\\b");
    private static final Pattern QUALITY = Pattern.compile(
            "\\b(?:full hd|sd|hd|fhd|uhd|4k|8k|hevc|h265|h264|1080p|720p|2160p|backup|respaldo)\\b");
    /**
     * With (?iu) the code group also matches lowercase, so "arg - ESPN" yields "arg" for the CODES
     * lookup.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "(?iu)^\\s*([A-Z]{2,3})\\s*[|:—–-]\\s*");
    /**
     * The number rules turn "espn2" into "espn 2" and "dsports2" into "dsports 2", so joined and
     * spaced spellings share a key.
     */
    private static final Pattern ESPN_NUMBER =
            Pattern.compile("^espn\\s*(?=[0-9])");
    private static final Pattern DSPORTS_NUMBER =
            Pattern.compile("^dsports(?=[0-9])");
    private static final Pattern DSPORTS_ALIAS = Pattern.compile(
            "^(?:directv\\s*sports|direct\\s*tv\\s*sports|d\\s*sports|dsports)(?=\\b|[0-9+])");
    /**
     * Matched against the whole family, so digits and spaces alone, the empty string, or exactly
     * "tv", "canal" or "channel" count as no family.
     */
    private static final Pattern GENERIC = Pattern.compile(
            "(?:tv|canal|channel|[0-9 ]*)");
    private static final Pattern COUNTRY_PATTERN;
    private static final Map<String, String> COUNTRY_NAMES = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();

    static {
        for (String code : Locale.getISOCountries()) {
            Locale country = new Locale("", code);
            for (String name : new String[]{
                    country.getDisplayCountry(Locale.ENGLISH),
                    country.getDisplayCountry(new Locale("es"))}) {
                COUNTRY_NAMES.put(norm(name), code);
            }
            CODES.put(code.toLowerCase(Locale.ROOT), code);
        }
        COUNTRY_NAMES.put("usa", "US");
        COUNTRY_NAMES.put("uk", "GB");
        COUNTRY_NAMES.put("brasil", "BR");
        COUNTRY_NAMES.put("inglaterra", "GB");
        CODES.put("uru", "UY");
        CODES.put("arg", "AR");
        CODES.put("mex", "MX");
        CODES.put("usa", "US");
        CODES.put("uk", "GB");
        CODES.put("esp", "ES");
        // Longest names go first because alternation takes the first alternative that fits at a
        // position, so a multi-word name beats a shorter name inside it; empty names are skipped
        // because an empty alternative would match everywhere.
        List<String> names = new ArrayList<>(COUNTRY_NAMES.keySet());
        names.sort(Comparator.comparingInt(String::length).reversed());
        StringJoiner joined = new StringJoiner("|", "\\b(?:", ")\\b");
        for (String name : names) {
            if (!name.isEmpty()) {
                joined.add(Pattern.quote(name));
            }
        }
        COUNTRY_PATTERN = Pattern.compile(joined.toString());
    }

    private final Map<String, List<Entry>> families = new HashMap<>();
    private final Map<String, Entry> ids = new HashMap<>();
    private final Map<String, String> folders, countries = new HashMap<>();
    private final Map<String, Boolean> sports = new HashMap<>();
    private final EventSearch.Index eventIndex;

    /**
     * NFD splits accented letters so their marks can be dropped, and every run of other characters
     * becomes one space. Example: "México | TV+" gives "mexico tv", and null gives "".
     */
    private static String norm(String source) {
        String text = MARKS.matcher(Normalizer.normalize(source == null ? "" : source,
                Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
        return SPACE.matcher(NON_WORD.matcher(text).replaceAll(" ")).replaceAll(" ").trim();
    }

    public SignalIndex(
            List<AuraCatalog.Item> items, Map<String, String> folderNames,
            EventSearch.Index eventIndex) {
        // folders and countries must be filled before the item loop because describe reads both.
        folders = new HashMap<>(folderNames);
        this.eventIndex = eventIndex;
        folderNames.forEach((category, folder) -> {
            countries.put(category, LiveFolderPolicy.countryCode(folder));
            sports.put(category, ArenaFolders.index(folder).sports);
        });
        // When an id repeats, the first item is kept. Entries with an empty family can still be
        // found by id but join no family list.
        for (AuraCatalog.Item item : items) {
            if (!"live".equals(item.type)
                    || LiveFolderPolicy.adult(folderNames.get(item.category))
                    || LiveFolderPolicy.adult(item.title)
                    || ids.containsKey(item.id)) {
                continue;
            }
            Entry entry = describe(item);
            ids.put(item.id, entry);
            if (!entry.family.isEmpty()) {
                families.computeIfAbsent(entry.family, ignored -> new ArrayList<>()).add(entry);
            }
        }
    }

    public SignalIndex(List<AuraCatalog.Item> items, Map<String, String> folderNames) {
        this(items, folderNames, new EventSearch.Index(items, folderNames));
    }

    /**
     * Example: "ARG | ESPN2 HD" has "arg" before the bar, which CODES maps to AR. The rest
     * normalizes to "espn2 hd", the quality rule drops "hd", the number rule gives key "espn 2",
     * and the brand loop sets family "espn".
     */
    private Entry describe(AuraCatalog.Item item) {
        String folder = folders.getOrDefault(item.category, "");
        String title = item.title;
        String countryText = norm(title.replace("+", " plus "));
        Set<String> mentioned = new LinkedHashSet<>();
        Matcher countryMatcher = COUNTRY_PATTERN.matcher(countryText);
        while (countryMatcher.find()) {
            mentioned.add(COUNTRY_NAMES.get(countryMatcher.group()));
        }
        // The bar prefix is used only when it falls within the first 64 characters and resolves to
        // a country.
        int separator = title.indexOf('|');
        if (separator > 0 && separator < 64) {
            String prefix = norm(title.substring(0, separator));
            String country = CODES.getOrDefault(prefix, COUNTRY_NAMES.get(prefix));
            if (country != null) {
                mentioned.add(country);
                title = title.substring(separator + 1);
            }
        }
        Matcher prefixMatcher = PREFIX.matcher(title);
        if (prefixMatcher.find()) {
            String country = CODES.get(prefixMatcher.group(1).toLowerCase(Locale.ROOT));
            if (country != null) {
                mentioned.add(country);
                title = title.substring(prefixMatcher.end());
            }
        }
        // Several mentioned countries make the country ambiguous and leave it empty; none falls
        // back to the folder's country.
        String country = mentioned.size() == 1 ? mentioned.iterator().next()
                : mentioned.size() > 1 ? "" : countries.getOrDefault(item.category, "");
        String stripped = norm(title.replace("+", " plus "));
        stripped = OPTIONS.matcher(stripped).replaceAll(" ");
        stripped = QUALITY.matcher(stripped).replaceAll(" ");
        stripped = COUNTRY_PATTERN.matcher(stripped).replaceAll(" ");
        stripped = SPACE.matcher(stripped).replaceAll(" ").trim();
        stripped = ESPN_NUMBER.matcher(stripped).replaceFirst("espn ");
        stripped = DSPORTS_ALIAS.matcher(stripped).replaceFirst("dsports");
        stripped = DSPORTS_NUMBER.matcher(stripped).replaceFirst("dsports ");
        String family = stripped;
        for (String brand : new String[]{
                "espn", "dsports", "fox sports", "tnt sports", "bein sports", "sky sports", "hbo"}) {
            if (stripped.equals(brand) || stripped.startsWith(brand + " ")) {
                family = brand;
                break;
            }
        }
        if (GENERIC.matcher(family).matches()) {
            family = "";
        }
        return new Entry(item, country, folder, stripped, family,
                sports.getOrDefault(item.category, false));
    }

    /**
     * Times like "9:30 pm" and dates like "12/05" are removed before norm, which would otherwise
     * split them into loose numbers.
     */
    private static String eventText(String value) {
        value = (value == null ? "" : value)
                .replaceAll("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:[aApP][mM])?\\b", " ")
                .replaceAll("\\b\\d{1,4}[/.-]\\d{1,2}(?:[/.-]\\d{1,4})?\\b", " ");
        return SPACE.matcher(QUALITY.matcher(norm(value))
                .replaceAll(" ").replaceAll("\\buruguayo\\b", "uruguay")).replaceAll(" ").trim();
    }

    /**
     * Example: "Futbol 20:00 Nacional vs Peñarol Op 2" becomes "nacional vs penarol op 2", splits
     * into two parts and loses the trailing option, giving ["nacional", "penarol"]. Anything other
     * than two parts, a name under three characters, or equal names gives null.
     */
    static String[] eventTeams(String source) {
        String text = eventText(source).replaceAll(
                "^(?:eventos?|events?|soccer|football|futbol|live|en vivo|\\d+)\\s+", "");
        String[] parts = text.split("\\s+(?:vs|versus|v)\\s+", -1);
        if (parts.length != 2) {
            return null;
        }
        // Strips a leading word left by the single anchored pass above, such as the "3" in "evento
        // 3 ...".
        parts[0] = parts[0].replaceAll("^(?:eventos?|events?|soccer|football|futbol|live|en vivo|\\d+)\\s+", "").trim();
        parts[1] = parts[1].replaceAll("\\s+(?:op|option|opcion)\\s*\\d+$", "").trim();
        return parts[0].length() >= 3 && parts[1].length() >= 3 && !parts[0].equals(parts[1])
                ? parts : null;
    }

    private static boolean sameEvent(String[] left, String right) {
        String[] other = eventTeams(right);
        return other != null && ((left[0].equals(other[0]) && left[1].equals(other[1]))
                || (left[0].equals(other[1]) && left[1].equals(other[0])));
    }

    public List<Match> find(AuraCatalog.Item item) {
        return find(item, Collections.emptyMap());
    }

    public List<Match> find(AuraCatalog.Item item, Map<String, String> eventSources) {
        Entry entry = ids.get(item.id);
        if (entry == null) {
            entry = describe(item);
        }
        List<Match> result = new ArrayList<>();
        // The queried item is always first, and seen keeps any id from appearing twice.
        result.add(new Match(entry, true, 0));
        Set<String> seen = new HashSet<>();
        seen.add(item.id);
        EventSearch.Pair event = EventSearch.parse(item.title);
        if (event == null) {
            event = EventSearch.parse(eventSources.getOrDefault(item.id, ""));
        }
        if (event != null) {
            Set<String> filters = new HashSet<>();
            // When the event names no country, hits are limited to the entry's country if it is
            // known.
            if (event.countries.isEmpty() && !entry.country.isEmpty()) filters.add(entry.country);
            for (EventSearch.Hit hit : eventIndex.find(event, filters, eventSources)) {
                Entry fixture = ids.get(hit.item.id);
                if (fixture != null && seen.add(fixture.item.id)) {
                    result.add(new Match(fixture, hit.rank <= 6, hit.rank));
                }
            }
        }
        // Only a title that parses as an event skips family matches; an event found through
        // eventSources still gets them.
        if (EventSearch.parse(item.title) != null || entry.family.isEmpty()) {
            return result;
        }
        for (Entry match : families.getOrDefault(entry.family, Collections.emptyList())) {
            if (seen.contains(match.item.id)) {
                continue;
            }
            boolean exact = match.key.equals(entry.key);
            boolean sameCountry = !entry.country.isEmpty() && entry.country.equals(match.country);
            boolean plausibleUnknown = entry.country.isEmpty() && match.country.isEmpty()
                    && entry.item.category.equals(match.item.category);
            // Same country, or both countries unknown in the same category, gives 10 for an equal
            // key and 20 otherwise. Different known countries give 30 or 40. When only one side is
            // unknown, 5 is added, e.g. 35 for an equal key.
            int rank = sameCountry || plausibleUnknown ? exact ? 10 : 20 : exact ? 30 : 40;
            if (!sameCountry && !plausibleUnknown && (entry.country.isEmpty() || match.country.isEmpty())) {
                rank += 5;
            }
            result.add(new Match(match, exact, rank));
        }
        // Only the tail is sorted, so the queried item stays first. Ties prefer sports folders,
        // then country, then title ignoring case, then id.
        result.subList(1, result.size()).sort(Comparator.comparingInt((Match match) -> match.rank)
                .thenComparingInt(match -> match.entry.sports ? 0 : 1)
                .thenComparing(match -> match.entry.country)
                .thenComparing(match -> match.entry.item.title, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(match -> match.entry.item.id));
        return result;
    }
}
