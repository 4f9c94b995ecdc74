/*
 * Indexes live catalogue items and ranks them for channel search and for alternative-channel
 * suggestions. Each item becomes an Entry holding a family name with quality tags and country
 * aliases stripped, a single inferred country and a quality order. search matches query terms
 * against that family, and suggest widens the hits with same-name variants, channels airing the
 * same EPG title and related folders. suggestionLabel and describe explain a result from the same
 * Entry, looked up by item id.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChannelSearchIndex {

    /**
     * After NFD decomposition, accents become separate combining marks, so removing them turns
     * "México" into "mexico".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Matches zero-width positions where letters meet digits in either order, so replacing them
     * inserts a space without losing characters.
     */
    private static final Pattern DIGITS = Pattern.compile("(?<=\\p{L})(?=\\d)|(?<=\\d)(?=\\p{L})");
    /**
     * Whole-word, case-insensitive quality tags; hevc and h265 are stripped from names but carry
     * no quality rank.
     */
    private static final Pattern QUALITY = Pattern.compile("(?i)\\b(?:sd|hd|fhd|uhd|4k|8k|720p|1080p|2160p|hevc|h265)\\b");
    /**
     * Captures a two-letter code after a dot at the end of an EPG id, optionally followed by an @
     * part, such as "mx" in "canal.mx" or "canal.mx@x".
     */
    private static final Pattern SUFFIX = Pattern.compile("(?i)\\.([a-z]{2})(?:@.*)?$");
    private static final LinkedHashMap<String, String[]> COUNTRIES = new LinkedHashMap<>();
    private static final Map<String, String> ALIASES = new HashMap<>();
    private static final Pattern COUNTRY_NAMES;

    static {
        COUNTRIES.put("US", new String[]{"us", "usa", "eeuu", "estados unidos", "united states"});
        COUNTRIES.put("MX", new String[]{"mx", "mex", "mexico"});
        COUNTRIES.put("AR", new String[]{"ar", "arg", "argentina"});
        COUNTRIES.put("UY", new String[]{"uy", "uru", "uruguay"});
        COUNTRIES.put("CL", new String[]{"cl", "chi", "chile"});
        COUNTRIES.put("CO", new String[]{"co", "col", "colombia"});
        COUNTRIES.put("PE", new String[]{"pe", "per", "peru"});
        COUNTRIES.put("EC", new String[]{"ec", "ecu", "ecuador"});
        COUNTRIES.put("BO", new String[]{"bo", "bol", "bolivia"});
        COUNTRIES.put("PY", new String[]{"py", "par", "paraguay"});
        COUNTRIES.put("VE", new String[]{"ve", "ven", "venezuela"});
        COUNTRIES.put("BR", new String[]{"br", "bra", "brasil", "brazil"});
        COUNTRIES.put("ES", new String[]{"es", "esp", "espana", "spain"});
        COUNTRIES.put("CA", new String[]{"ca", "can", "canada"});
        COUNTRIES.put("GB", new String[]{"gb", "uk", "united kingdom", "reino unido"});
        COUNTRIES.put("DO", new String[]{"do", "rd", "republica dominicana"});
        COUNTRIES.put("PR", new String[]{"pr", "puerto rico"});
        COUNTRIES.put("CR", new String[]{"cr", "costa rica"});
        COUNTRIES.put("PA", new String[]{"pa", "panama"});
        COUNTRIES.put("GT", new String[]{"gt", "guatemala"});
        COUNTRIES.put("HN", new String[]{"hn", "honduras"});
        COUNTRIES.put("SV", new String[]{"sv", "el salvador"});
        COUNTRIES.put("NI", new String[]{"ni", "nicaragua"});
        COUNTRIES.put("CU", new String[]{"cu", "cuba"});
        List<String> patterns = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : COUNTRIES.entrySet()) {
            for (String alias : entry.getValue()) {
                ALIASES.put(alias, entry.getKey());
                patterns.add(Pattern.quote(alias));
            }
        }
        // Longer aliases are tried first in the alternation.
        patterns.sort(Comparator.comparingInt((String pattern) -> pattern.length()).reversed());
        // Word boundaries stop a short alias such as "ar" from matching inside a longer word like
        // "arte"; the aliases are matched against already normalized text.
        COUNTRY_NAMES = Pattern.compile("\\b(?:" + String.join("|", patterns) + ")\\b");
    }

    /**
     * Null becomes "", and every run of characters that is not a letter or digit collapses to one
     * space, so "Canal+  HD!" gives "canal hd".
     */
    private static String normalize(String value) {
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        text = MARKS.matcher(text).replaceAll("").toLowerCase(Locale.ROOT);
        return SEPARATORS.matcher(text).replaceAll(" ").trim();
    }

    /**
     * Quality tags are removed from the raw value before normalizing, and country aliases after
     * it, so "ESPN 2 HD México" becomes "espn 2".
     */
    private static String family(String value) {
        String text = normalize(QUALITY.matcher(value == null ? "" : value).replaceAll(" "));
        text = COUNTRY_NAMES.matcher(text).replaceAll(" ");
        // Split letters from digits, so "canal5" becomes "canal 5".
        return DIGITS.matcher(text.trim()).replaceAll(" ").replaceAll(" +", " ");
    }

    /**
     * Collects every country the item signals and returns a code only when exactly one is found;
     * "ESPN USA" in a "Mexico" category yields US and MX and so "". The folder's countries are
     * consulted only when the title, category and EPG id give nothing.
     */
    public static String country(AuraCatalog.Item item, String category) {
        Set<String> found = new HashSet<>();
        // Country aliases in title and category, then the EPG id suffix, then the folder.
        String haystack = " " + normalize(item.title + " " + (category == null ? "" : category)) + " ";
        Matcher names = COUNTRY_NAMES.matcher(haystack);
        while (names.find()) found.add(ALIASES.get(names.group()));
        Matcher suffix = SUFFIX.matcher(item.epgId == null ? "" : item.epgId);
        if (suffix.find()) {
            String code = suffix.group(1).toUpperCase(Locale.ROOT);
            // The EPG suffix "uk" is mapped to GB because COUNTRIES has no UK key.
            if (code.equals("UK")) code = "GB";
            if (COUNTRIES.containsKey(code)) found.add(code);
        }
        if (found.isEmpty()) found.addAll(ArenaFolders.index(category).countries);
        if (found.size() == 1) return found.iterator().next();
        return "";
    }

    /**
     * Per-channel data computed once at index time, so searches only compare strings and ints.
     */
    private static final class Entry {
        final AuraCatalog.Item item;
        final ArenaFolders.Folder folder;
        final String base;
        final String country;
        final String quality;
        final int qualityOrder;

        Entry(AuraCatalog.Item item, String category, ArenaFolders.Folder folder) {
            this.item = item;
            this.folder = folder;
            // Padded with spaces so search can test for a whole word, including the first or last
            // one, by looking for " term ".
            base = " " + ChannelSearchIndex.family(item.title) + " ";
            country = ChannelSearchIndex.country(item, category);
            Matcher matcher = QUALITY.matcher(item.title);
            int best = -1;
            while (matcher.find()) {
                String tag = matcher.group().toLowerCase(Locale.ROOT);
                // Ranks each tag and keeps the best: "Canal HD 4K" gives 3, so qualityOrder 1 and
                // the label "4K/UHD"; hevc and h265 score -1 and change nothing.
                int value = tag.equals("8k") ? 4
                        : Arrays.asList("4k", "uhd", "2160p").contains(tag) ? 3
                        : Arrays.asList("fhd", "1080p").contains(tag) ? 2
                        : Arrays.asList("hd", "720p").contains(tag) ? 1
                        : tag.equals("sd") ? 0 : -1;
                best = Math.max(best, value);
            }
            // Ranges from 0 (8K) to 4 (SD), and is 5 with no tag. Ascending sorts therefore put
            // the best quality first and untagged entries after every tagged one.
            qualityOrder = best < 0 ? 5 : 4 - best;
            quality = best == 4 ? "8K"
                    : best == 3 ? "4K/UHD"
                    : best == 2 ? "FHD"
                    : best == 1 ? "HD"
                    : best == 0 ? "SD"
                    : "Calidad no indicada";
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Entry> byId = new HashMap<>();
    private final String preferredCountry;

    /**
     * Keeps live items only, skipping nulls, the excluded id and repeated ids, so the first
     * occurrence wins. categories maps an item's category key to its folder name, and folders are
     * cached per name so ArenaFolders.index runs once per distinct folder.
     */
    public ChannelSearchIndex(List<AuraCatalog.Item> items, String excludedId,
                              Map<String, String> categories, String preferredCountry) {
        this.preferredCountry = preferredCountry == null ? "" : preferredCountry;
        Map<String, ArenaFolders.Folder> folders = new HashMap<>();
        for (AuraCatalog.Item item : items) {
            if (item == null || !item.type.equals("live")
                    || item.id.equals(excludedId) || byId.containsKey(item.id)) continue;
            String category = categories.getOrDefault(item.category, "");
            ArenaFolders.Folder folder = folders.computeIfAbsent(category, ArenaFolders::index);
            Entry entry = new Entry(item, category, folder);
            entries.add(entry);
            byId.put(item.id, entry);
        }
    }

    public ChannelSearchIndex(List<AuraCatalog.Item> items, String excludedId) {
        this(items, excludedId, Collections.emptyMap(), "");
    }

    /**
     * Lower is better: 0 for the preferred country or when no preference is set, 1 for an unknown
     * country, 2 for any other.
     */
    private int countryRank(Entry entry) {
        if (preferredCountry.isEmpty()) return 0;
        if (entry.country.equals(preferredCountry)) return 0;
        if (entry.country.isEmpty()) return 1;
        return 2;
    }

    /**
     * Every term must occur in an entry's family, and an empty query has no terms, so every entry
     * is returned. Matches sort by countryRank, then qualityOrder, and List.sort is stable, so
     * ties keep catalogue order. "ESPN 2 HD" yields the terms "espn" and "2".
     */
    public List<AuraCatalog.Item> search(String query) {
        String normalized = family(query);
        // A query made only of country aliases is searched as typed rather than matching all.
        if (normalized.isEmpty()) normalized = DIGITS.matcher(normalize(QUALITY.matcher(query == null ? "" : query).replaceAll(" "))).replaceAll(" ");
        // Splits on runs of spaces because the fallback text above is not collapsed.
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split(" +");
        boolean[] numericTerms = new boolean[terms.length];
        for (int i = 0; i < terms.length; i++) numericTerms[i] = terms[i].matches("[0-9]+");
        List<Entry> matches = new ArrayList<>();
        entry:
        for (Entry entry : entries) {
            for (int i = 0; i < terms.length; i++) {
                // Digit-only terms must match a whole word: "10" must not match "101".
                if (numericTerms[i] ? !entry.base.contains(" " + terms[i] + " ")
                        : !entry.base.contains(terms[i])) continue entry;
            }
            matches.add(entry);
        }
        matches.sort(Comparator.comparingInt(this::countryRank)
                .thenComparingInt(entry -> entry.qualityOrder));
        List<AuraCatalog.Item> result = new ArrayList<>(matches.size());
        for (Entry entry : matches) result.add(entry.item);
        return result;
    }

    /**
     * Builds the list of alternatives shown for a channel. When embedded with a blank query it
     * searches the current title and, being related, also pulls in entries from ranked folders,
     * the same sports folder or the same EPG programme. query, currentFolder and programmes are
     * dereferenced directly and must not be null.
     */
    public List<AuraCatalog.Item> suggest(String query, String currentTitle, String currentFolder,
                                          String currentProgramme, Map<String, String> programmes,
                                          boolean embedded) {
        String effective = embedded && query.trim().isEmpty() ? currentTitle : query;
        List<AuraCatalog.Item> direct = search(effective);
        Set<String> directIds = new HashSet<>();
        for (AuraCatalog.Item item : direct) directIds.add(item.id);
        String currentBase = family(currentTitle);
        boolean related = embedded && (family(query).equals(currentBase) || query.trim().isEmpty());
        Map<String, Integer> ranks = new HashMap<>();
        List<Entry> pool = new ArrayList<>();
        for (Entry entry : entries) {
            // The non-empty check keeps entries with an empty family from all counting as variants
            // when the current title reduces to nothing.
            boolean variant = entry.base.trim().equals(currentBase) && !currentBase.isEmpty();
            boolean sameProgramme = related && ChannelProgrammeHints.matches(currentProgramme,
                    programmes.getOrDefault(entry.item.id, ""));
            int folderRank = ArenaFolders.rank(entry.folder, preferredCountry);
            boolean sameSport = entry.folder.sports && !currentFolder.isEmpty()
                    && entry.folder.name.equals(currentFolder);
            // An entry that is not a direct hit is kept only when related is on and it sits in a
            // ranked folder, sits in the same sports folder or airs the same programme.
            if (!directIds.contains(entry.item.id) && (!related || (folderRank < 0 && !sameSport && !sameProgramme))) continue;
            // Tiers: same-family variants 0–2, same programme 3–5, direct hits 6–8, others 10 plus
            // folderRank, or 13 when unranked; countryRank splits each of the first three tiers.
            int rank = variant ? countryRank(entry)
                    : sameProgramme ? 3 + countryRank(entry)
                    : directIds.contains(entry.item.id) ? 6 + countryRank(entry)
                    : 10 + (folderRank < 0 ? 3 : folderRank);
            ranks.put(entry.item.id, rank);
            pool.add(entry);
        }
        // Ties within a rank go to better quality, then to alphabetical title.
        pool.sort(Comparator.comparingInt((Entry entry) -> ranks.get(entry.item.id))
                .thenComparingInt(entry -> entry.qualityOrder)
                .thenComparing(entry -> entry.item.title));
        List<AuraCatalog.Item> result = new ArrayList<>();
        for (Entry entry : pool) result.add(entry.item);
        return result;
    }

    /**
     * Explains why suggest offered an item, testing its conditions in the same order as its
     * ranking: family variant, then EPG title match, else related folder. Items absent from the
     * index, such as the excluded one, get "".
     */
    public String suggestionLabel(AuraCatalog.Item item, String currentTitle, String currentProgramme, Map<String, String> programmes) {
        Entry entry = byId.get(item.id);
        if (entry == null) return "";
        String base = entry.base.trim().equals(family(currentTitle)) ? "Variante del canal (nombre)"
                : ChannelProgrammeHints.matches(currentProgramme, programmes.getOrDefault(item.id, ""))
                ? "Coincide el título EPG · Por verificar"
                : "Carpeta relacionada · Por verificar";
        return base + (entry.folder.name.isEmpty() ? "" : " · Carpeta: " + entry.folder.name);
    }

    public List<AuraCatalog.Item> find(String query, int limit) {
        List<AuraCatalog.Item> all = search(query);
        // The limit is clamped to 0..60 and the sublist is copied, so callers can change the
        // result without touching the list search built.
        return new ArrayList<>(all.subList(0, Math.min(all.size(), Math.min(Math.max(limit, 0), 60))));
    }

    /**
     * Combines the quality label with the country wording, and returns "" for items not in the
     * index.
     */
    public String describe(AuraCatalog.Item item) {
        Entry entry = byId.get(item.id);
        if (entry == null) return "";
        String country = entry.country.isEmpty()
                ? "País no identificado"
                : (entry.country.equals(preferredCountry) ? "Mismo país, referencia " : "País de referencia ") + entry.country;
        return entry.quality + " (nombre) · " + country;
    }
}
