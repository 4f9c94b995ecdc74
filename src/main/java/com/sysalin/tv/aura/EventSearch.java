/*
 * Turns free-form channel titles into canonical team names and uses them to find live catalog
 * items for a match. The static block fills the alias and country tables from the JDK's ISO
 * country list and from fixed team and country terms. It then compiles one longest-first
 * alternation over every alias key. norm, clean, side and parse turn raw text into a Pair whose
 * key ignores home and away order. Index is built once per catalog and answers find calls by
 * adding evidence from strongest to weakest, while matches and dateCompatible also work on single
 * titles.
 */
package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches live catalog items against an event's team pair, using parsed titles,
 * EPG titles, single team names, country folders and event folders.
 */
public final class EventSearch {
  /**
   * Evidence kinds used by Index.find, which gives each a fixed rank: TITLE 5, EPG 6, ONE_TEAM 40,
   * COUNTRY 50, EVENT_FOLDER 60, where lower means stronger.
   */
  public enum Kind { TITLE, EPG, ONE_TEAM, COUNTRY, EVENT_FOLDER }
  public static final class Pair {
    public final String home, away, key; public final Set<String> countries;
    /**
     * The key puts the two sides in sorted order, so "Uruguay vs Chile" and "Chile vs Uruguay"
     * both give "chile~uruguay" and one lookup covers either order.
     */
    private Pair(String a, String b) { home = a; away = b; key = a.compareTo(b) < 0 ? a + "~" + b : b + "~" + a;
      // A trailing age or women qualifier is stripped before the country lookup, so "uruguay u20"
      // still yields UY; club names add nothing, which leaves club matches with an empty set.
      Set<String> s = new LinkedHashSet<>(); for (String side : new String[]{a,b}) { String line = side.replaceAll("\\s+(?:u[0-9]{1,2}|women)$", ""); String c = COUNTRY.get(line); if (c != null) s.add(c); }
      countries = Collections.unmodifiableSet(s); }
  }
  /**
   * One find result: the item, the first and strongest kind that claimed it, and that kind's rank,
   * which drives the final sort.
   */
  public static final class Hit { public final AuraCatalog.Item item; public final Kind kind; public final int rank;
    Hit(AuraCatalog.Item i, Kind k, int r) { item = i; kind = k; rank = r; } }

  /**
   * WORDS runs on text that is already lowercased, so any character outside a-z and 0-9, including
   * non-Latin letters left after mark removal, becomes a separator.
   */
  private static final Pattern MARKS = Pattern.compile("\\p{M}+"), WORDS = Pattern.compile("[^a-z0-9]+"), SPACE = Pattern.compile("\\s+");
  private static final Pattern TIME = Pattern.compile("(?i)\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:am|pm)?\\b");
  private static final Pattern DATE = Pattern.compile("(?<![0-9])(?:20[0-9]{2}[-/]\\d{1,2}[-/]\\d{1,2}|\\d{1,2}[-/]\\d{1,2}(?:[-/]20[0-9]{2})?)(?![0-9])");
  /**
   * Stream labels, broadcasters, quality tags and option numbers that say nothing about the teams;
   * it runs after norm, so it only needs lowercase, accent-free, single-spaced forms.
   */
  private static final Pattern NOISE = Pattern.compile("\\b(?:solo eventos|solo events|en vivo|live|soccer|football|futbol|nfl|nba|nhl|mlb|eventos?|events?|ppv|pay per view|fhd|full hd|uhd|hd|sd|4k|8k|1080p|720p|2160p|hevc|h264|h265|backup|respaldo|espn\\s*\\d*|dsports\\s*\\d*|directv sports\\s*\\d*|fox sports\\s*\\d*|tnt sports\\s*\\d*|bein sports\\s*\\d*|channel|canal|opcion\\s*\\d+|option\\s*\\d+|op\\s*\\d+)\\b");
  /**
   * ALIASES maps each normalized spelling to a canonical name, COUNTRY maps canonical country
   * names to ISO two-letter codes, and SHORT maps lowercase two-letter codes back to English
   * country names.
   */
  private static final Map<String,String> ALIASES = new HashMap<>(), COUNTRY = new HashMap<>(), SHORT = new HashMap<>();
  private static final Pattern ALIAS_PATTERN;

  private EventSearch() {}

  /**
   * The canonical name is registered as an alias of itself, and each normalized term is mapped to
   * it; a later put overwrites an earlier key, so the fixed tables after the ISO loop take
   * precedence. An empty code adds no country entry.
   */
  private static void alias(String country, String code, String... terms) { ALIASES.put(norm(country), country); if (!code.isEmpty()) COUNTRY.put(country, code); for (String t : terms) { String k = norm(t); if (!k.isEmpty()) ALIASES.put(k, country); } }
  static {
    // Each ISO region adds its English name, Spanish name and three-letter code, so "Alemania",
    // "DEU" and "Germany" all clean to "germany".
    for (String code : Locale.getISOCountries()) { Locale l = new Locale("", code); String en = norm(l.getDisplayCountry(Locale.ENGLISH)); alias(en, code, en, l.getDisplayCountry(new Locale("es")), l.getISO3Country()); SHORT.put(code.toLowerCase(Locale.ROOT), en); }
    // England, Scotland, Wales and Northern Ireland all map to GB, so their matches can reach GB
    // country folders.
    for (String[] a : new String[][]{{"england","GB","inglaterra","eng"},{"scotland","GB","escocia","sco"},{"wales","GB","gales","wal"},{"northern ireland","GB","irlanda del norte","nir"},{"uruguay","UY","uruguayo","uruguaya","uru"},{"germany","DE","ger"},{"brazil","BR","brasil","bra"},{"chile","CL","chi"},{"netherlands","NL","holland","holanda","paises bajos","ned"},{"united states","US","usa","eeuu","estados unidos","united states of america"},{"south korea","KR","corea del sur","korea republic","republic of korea","kor"},{"turkey","TR","turkiye","turquia","tur"},{"switzerland","CH","suiza","sui"},{"south africa","ZA","sudafrica","rsa"}}) alias(a[0], a[1], Arrays.copyOfRange(a, 2, a.length));
    alias("juventud las piedras","","juventud de las piedras"); alias("manchester united","","man utd","man united","manchester utd"); alias("manchester city","","man city"); alias("paris saint germain","","psg","paris sg"); alias("bayern munich","","bayern munchen","bayern munich","bayern munich fc"); alias("atletico madrid","","atletico de madrid"); alias("inter milan","","internazionale","inter de milan");
    // Nicknames and abbreviations fold to full names, so "Bears vs Packers" and "Chicago Bears at
    // Green Bay Packers" parse to the same Pair.
    alias("arizona cardinals","","cardinals","ari"); alias("atlanta falcons","","falcons","atl"); alias("baltimore ravens","","ravens","bal"); alias("buffalo bills","","bills","buf"); alias("carolina panthers","","panthers","car"); alias("chicago bears","","bears","chi bears"); alias("cincinnati bengals","","bengals","cin"); alias("cleveland browns","","browns","cle"); alias("dallas cowboys","","cowboys","dal"); alias("denver broncos","","broncos","den"); alias("detroit lions","","lions","det"); alias("green bay packers","","packers","gb","gb packers"); alias("houston texans","","texans","hou"); alias("indianapolis colts","","colts","ind"); alias("jacksonville jaguars","","jaguars","jax","jac"); alias("kansas city chiefs","","chiefs","kc","kc chiefs"); alias("las vegas raiders","","raiders","lv","lv raiders","oakland raiders"); alias("los angeles chargers","","chargers","lac","la chargers","san diego chargers"); alias("los angeles rams","","rams","lar","la rams"); alias("miami dolphins","","dolphins","mia"); alias("minnesota vikings","","vikings","min"); alias("new england patriots","","patriots","ne","ne patriots"); alias("new orleans saints","","saints","no saints","nola"); alias("new york giants","","giants","nyg","ny giants"); alias("new york jets","","jets","nyj","ny jets"); alias("philadelphia eagles","","eagles","phi"); alias("pittsburgh steelers","","steelers","pit"); alias("san francisco 49ers","","49ers","sf","sf 49ers","niners"); alias("seattle seahawks","","seahawks","sea"); alias("tampa bay buccaneers","","buccaneers","bucs","tb","tb buccaneers"); alias("tennessee titans","","titans","ten"); alias("washington commanders","","commanders","was","wsh","washington football team");
    // Spanish women's-team words fold to "women", which qualifiers and the Pair country lookup
    // both recognize.
    alias("women","","femenino","femenina","femenil","femeninas","women","womens","femenino senior");
    // Longest keys come first because Java alternation takes the first alternative that matches,
    // so "united states of america" is replaced whole rather than as "united states" plus
    // leftovers.
    List<String> keys = new ArrayList<>(ALIASES.keySet()); keys.sort(Comparator.comparingInt(String::length).reversed());
    StringJoiner j = new StringJoiner("|", "\\b(?:", ")\\b"); for (String k : keys) j.add(Pattern.quote(k)); ALIAS_PATTERN = Pattern.compile(j.toString());
  }

  /**
   * Accents are stripped through NFD decomposition and mark removal, the text is lowercased, and
   * every other run of characters becomes one space. For example, "Atlético-Madrid!" becomes
   * "atletico madrid", and null becomes an empty string.
   */
  public static String norm(String value) {
    String s = MARKS.matcher(Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
    return SPACE.matcher(WORDS.matcher(s).replaceAll(" ")).replaceAll(" ").trim();
  }

  /**
   * Times and dates are removed before norm, since norm would turn their colons and slashes into
   * spaces. Age groups then fold to "u21" form, noise is dropped, aliases become canonical names
   * and fc, cf and afc go; "Brasil vs Chile 20:00 HD" becomes "brazil vs chile".
   */
  public static String clean(String title) {
    String s = DATE.matcher(TIME.matcher(title == null ? "" : title).replaceAll(" ")).replaceAll(" ");
    s = norm(s).replaceAll("\\bunder\\s*(\\d{1,2})\\b", "u$1").replaceAll("\\bsub\\s*(\\d{1,2})\\b", "u$1").replaceAll("\\bu\\s+(\\d{1,2})\\b", "u$1");
    s = SPACE.matcher(NOISE.matcher(s).replaceAll(" ")).replaceAll(" ").trim();
    // quoteReplacement keeps the canonical name literal inside appendReplacement.
    Matcher m = ALIAS_PATTERN.matcher(s); StringBuffer b = new StringBuffer(); while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(ALIASES.get(m.group())));
    m.appendTail(b); return SPACE.matcher(b.toString().replaceAll("\\b(?:fc|cf|afc)\\b", " ")).replaceAll(" ").trim();
  }

  /**
   * Reduces one half of a split title to a team name. It keeps only the text after the last '|' or
   * ':', which drops prefixes like "ES | ", and it removes a leading or trailing number. A bare
   * two-letter code maps to its country, so "BR" becomes "brazil".
   */
  private static String side(String value) {
    if (value != null) { int c = Math.max(value.lastIndexOf('|'), value.lastIndexOf(':')); if (c >= 0) value = value.substring(c + 1); }
    String s = clean((value == null ? "" : value).replaceFirst("(?i)^\\s*[a-z]{2,3}\\s*[|:]\\s*", "")).replaceAll("^\\d+\\s+|\\s+\\d+$", "").trim();
    return SHORT.getOrDefault(s, s);
  }

  /**
   * Returns null when either side is shorter than two characters or both sides clean to the same
   * name, so "Team vs" and "Brasil vs Brazil" give no pair.
   */
  public static Pair pair(String a, String b) { String h = side(a), w = side(b); return h.length() < 2 || w.length() < 2 || h.equals(w) ? null : new Pair(h, w); }

  /**
   * Splits on vs, versus, at, v or @ first, then on a dash or a spaced hyphen, then on a hyphen
   * with a letter on each side; each fallback runs only if the previous split found nothing.
   * Exactly two parts are needed. The -1 limit keeps an empty trailing part, which pair then
   * rejects.
   */
  public static Pair parse(String title) {
    String t = DATE.matcher(TIME.matcher(title == null ? "" : title).replaceAll(" ")).replaceAll(" ");
    String[] p = t.split("(?i)\\s*(?:\\bvs\\.?\\b|\\bversus\\b|\\bat\\b|\\bv\\b|@)\\s*", -1);
    if (p.length == 1) p = t.split("\\s*(?:[\u2013\u2014]|\\s-\\s)\\s*", -1);
    if (p.length == 1) p = t.split("(?<=[a-zA-Z\u00e1\u00e9\u00ed\u00f3\u00fa])-(?=[a-zA-Z\u00e1\u00e9\u00ed\u00f3\u00fa])", -1);
    return p.length == 2 ? pair(p[0], p[1]) : null;
  }

  /**
   * An equal key wins. Otherwise both team names must appear as whole words in the cleaned title,
   * and the sets of age, gender, reserve and second-team markers must be equal, so a Brazil-Chile
   * event does not match "brazil u20 chile u20".
   */
  public static boolean matches(Pair event, String title) { if (event == null) return false; Pair parsed = parse(title); if (parsed != null && event.key.equals(parsed.key)) return true;
    String clean = clean(title); return qualifiers(event.home + " " + event.away).equals(qualifiers(clean)) && contains(clean, event.home) && contains(clean, event.away); }
  private static boolean contains(String value, String phrase) { return (" " + value + " ").contains(" " + phrase + " "); }
  private static Set<String> qualifiers(String value) { Set<String> out = new HashSet<>(); Matcher m = Pattern.compile("\\b(?:u[0-9]{1,2}|women|men|reserves|reserve|ii|b)\\b").matcher(value); while (m.find()) out.add(m.group()); return out; }

  /**
   * A title with no numeric date is accepted. Otherwise the event instant becomes a calendar day
   * in the default time zone, with Calendar's zero-based month shifted by one, and every date in
   * the title must equal that day.
   */
  public static boolean dateCompatible(String title, long eventTime) {
    if (!DATE.matcher(title == null ? "" : title).find()) return true; Calendar c = Calendar.getInstance(); c.setTimeInMillis(eventTime);
    return EventTitleDate.today(title, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  public static final class Index {
    /**
     * rows keeps the first live item for each id in catalog order; pairs is keyed by Pair.key,
     * tokens by each cleaned-title word of two or more characters, and countries by the codes of
     * the item's folder.
     */
    private final Map<String, AuraCatalog.Item> rows = new LinkedHashMap<>(); private final Map<String, List<AuraCatalog.Item>> pairs = new HashMap<>(), countries = new HashMap<>(), tokens = new HashMap<>();
    private final List<AuraCatalog.Item> events = new ArrayList<>();
    public Index(List<AuraCatalog.Item> catalog, Map<String, String> categoryNames) {
      Map<String, ArenaFolders.Folder> folders = new HashMap<>(); categoryNames.forEach((id, name) -> folders.put(id, ArenaFolders.index(name)));
      // Only non-adult items of type "live" are kept, and a repeated id is skipped, so the first
      // occurrence wins.
      for (AuraCatalog.Item item : catalog) { String category = categoryNames.getOrDefault(item.category, ""); if (!"live".equals(item.type) || LiveFolderPolicy.adult(category) || LiveFolderPolicy.adult(item.title) || rows.containsKey(item.id)) continue;
        rows.put(item.id, item); Pair pair = parse(item.title); if (pair != null) pairs.computeIfAbsent(pair.key, ignored -> new ArrayList<>()).add(item);
        // The HashSet stops an item from being listed twice under a word that repeats in its
        // title.
        String cleaned = clean(item.title); for (String token : new HashSet<>(Arrays.asList(cleaned.split(" ")))) if (token.length() >= 2) tokens.computeIfAbsent(token, ignored -> new ArrayList<>()).add(item);
        // An item whose category is missing from categoryNames has no folder, so it never enters
        // the country or event lists.
        ArenaFolders.Folder folder = folders.get(item.category); if (folder == null) continue; for (String country : folder.countries) countries.computeIfAbsent(country, ignored -> new ArrayList<>()).add(item);
        if (folder.events || norm(category).matches(".*\\b(?:ppv|pay per view)\\b.*")) events.add(item); }
    }
    public List<Hit> find(Pair event, Set<String> sportCodes, Map<String, String> epgTitles) { return find(event, sportCodes, epgTitles, true); }
    /**
     * Stages run from strongest to weakest, and each stage skips ids already in out, so an item
     * keeps its first and lowest rank. With weakEvidence false, only title and EPG matches are
     * returned.
     */
    public List<Hit> find(Pair event, Set<String> sportCodes, Map<String, String> epgTitles, boolean weakEvidence) { if (event == null) return Collections.emptyList(); Map<String, Hit> out = new LinkedHashMap<>();
      for (AuraCatalog.Item item : pairs.getOrDefault(event.key, Collections.emptyList())) out.put(item.id, new Hit(item, Kind.TITLE, 5));
      // The shortest index list among the event's words becomes the candidate set, and matches
      // then checks each candidate; a word missing from the index is skipped and does not end the
      // search.
      List<AuraCatalog.Item> seed = null; for (String token : (event.home + " " + event.away).split(" ")) { List<AuraCatalog.Item> found = tokens.get(token); if (found != null && (seed == null || found.size() < seed.size())) seed = found; }
      if (seed != null) for (AuraCatalog.Item item : seed) if (!out.containsKey(item.id) && matches(event, item.title)) out.put(item.id, new Hit(item, Kind.TITLE, 5));
      // epgTitles maps an item id to a programme title; ids not in rows are ignored.
      for (Map.Entry<String, String> epg : epgTitles.entrySet()) { AuraCatalog.Item item = rows.get(epg.getKey()); if (item != null && !out.containsKey(item.id) && matches(event, epg.getValue())) out.put(item.id, new Hit(item, Kind.EPG, 6)); }
      // A team of at least four characters is looked up by its first word and accepted only when
      // the whole name appears in the cleaned title, so "dallas cowboys" needs both words.
      if (weakEvidence) for (String team : new String[]{event.home, event.away}) { if (team.length() < 4) continue; String token = team.split(" ")[0]; for (AuraCatalog.Item item : tokens.getOrDefault(token, Collections.emptyList())) if (!out.containsKey(item.id) && contains(clean(item.title), team)) out.put(item.id, new Hit(item, Kind.ONE_TEAM, 40)); }
      // The event's own country codes come first, followed by the codes the caller supplies.
      Set<String> sports = new LinkedHashSet<>(event.countries); sports.addAll(sportCodes);
      if (weakEvidence) for (String sport : sports) for (AuraCatalog.Item item : countries.getOrDefault(sport, Collections.emptyList())) if (!out.containsKey(item.id)) out.put(item.id, new Hit(item, Kind.COUNTRY, 50));
      if (weakEvidence) for (AuraCatalog.Item item : events) if (!out.containsKey(item.id)) out.put(item.id, new Hit(item, Kind.EVENT_FOLDER, 60));
      // Equal ranks fall back to case-insensitive title and then id, so the order stays stable
      // across calls.
      List<Hit> ordered = new ArrayList<>(out.values()); ordered.sort(Comparator.comparingInt((Hit hit) -> hit.rank).thenComparing(hit -> hit.item.title, String.CASE_INSENSITIVE_ORDER).thenComparing(hit -> hit.item.id)); return ordered;
    }
  }
}
