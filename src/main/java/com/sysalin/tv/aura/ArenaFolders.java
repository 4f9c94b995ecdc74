/*
 * Detects country codes and folder kinds in folder and entry names so a league's country can be
 * matched to a fitting folder. A static table maps each code to a word-bounded alias regex, built
 * from hand-written aliases and then filled for the remaining ISO codes from their English and
 * Spanish display names. Input is normalized before matching, so aliases are lowercase,
 * accent-free and space-separated. leagueCountry picks one country from an entry or its group,
 * index parses a folder name into a Folder, and rank scores that Folder against a country.
 */
package com.sysalin.tv.aura;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class ArenaFolders {
    /**
     * Insertion-ordered, so the hand-written aliases are added first and every set of found codes
     * iterates in table order.
     */
    private static final LinkedHashMap<String, Pattern> COUNTRIES = new LinkedHashMap<>();
    static {
        add("UY", "uruguay|uruguayo|uruguaya|uruguayos|uruguayas|uruguayan|uy|uru");
        add("AR", "argentina|argentino|argentine|argentinian|argentinos|ar|arg");
        add("MX", "mexico|mexicano|mexicana|mexican|mexicanos|mx|mex");
        add("CO", "colombia|colombiano|colombiana|colombian|co|col");
        add("CL", "chile|chileno|chilena|chilean|cl|chi");
        add("PE", "peru|peruano|peruana|peruvian|pe|per");
        add("EC", "ecuador|ecuatoriano|ecuatoriana|ecuadorian|ec|ecu");
        add("BR", "brasil|brazil|brasileiro|brasileira|brazilian|br|bra");
        add("PY", "paraguay|paraguayo|paraguaya|paraguayan|py|par");
        add("BO", "bolivia|boliviano|boliviana|bolivian|bo|bol");
        add("VE", "venezuela|venezolano|venezolana|venezuelan|ve|ven");
        add("CR", "costa rica|costarricense|costa rican|cr|crc");
        add("PA", "panama|panameno|panamena|panamanian|pa|pan");
        add("GT", "guatemala|guatemalteco|guatemalteca|guatemalan|gt|gua");
        add("HN", "honduras|hondureno|hondurena|honduran|hn|hon");
        add("SV", "el salvador|salvadoreno|salvadorena|salvadoran|sv|slv");
        add("NI", "nicaragua|nicaraguense|nicaraguan|ni|nca");
        add("DO", "republica dominicana|dominican republic|dominicano|dominicana|rd|dom");
        add("PR", "puerto rico|puertorriqueno|puertorriquena|pr|pur");
        add("CU", "cuba|cubano|cubana|cuban|cu|cub");
        add("US", "united states|estados unidos|usa|us|eeuu|ee uu");
        add("CA", "canada|canadiense|canadian|ca|can");
        add("ES", "espana|spain|espanol|espanola|spanish|es|esp");
        // All of these names, from both languages, resolve to the single code GB.
        add("GB", "united kingdom|great britain|reino unido|gran bretana|escocia|gales|irlanda del norte|inglaterra|england|english|scotland|scottish|wales|welsh|northern ireland|uk|gb");
        add("IT", "italia|italy|italiano|italiana|italian|it|ita");
        add("DE", "alemania|germany|aleman|alemana|german|ger");
        add("FR", "francia|france|frances|francesa|french|fr|fra");
        add("PT", "portugal|portugues|portuguesa|portuguese|pt|por");
        add("NL", "paises bajos|netherlands|holanda|dutch|nl|ned");
        add("BE", "belgica|belgium|belgian|be|bel");
        add("DK", "dinamarca|denmark|danish|dk|den");
        add("SE", "suecia|sweden|swedish|se|swe");
        add("NO", "noruega|norway|norwegian|nor|norge");
        add("CH", "suiza|switzerland|swiss|ch|sui");
        add("AT", "austria|austrian|austriaco|aut");
        add("GR", "grecia|greece|greek|gr|gre");
        add("TR", "turquia|turkey|turkiye|turkish|tr|tur");
        add("PL", "polonia|poland|polish|pl|pol");
        add("IE", "irlanda|ireland|irish|ie|irl");
        add("JP", "japon|japan|japanese|jp|jpn");
        add("CN", "china|chinese|cn|chn");
        add("KR", "south korea|corea del sur|korean|kr|kor");
        add("AU", "australia|australian|australiano|au|aus");
        add("NZ", "new zealand|nueva zelanda|nz|nzl");
        add("SA", "saudi arabia|arabia saudita|saudi|ksa");
        add("ZA", "south africa|sudafrica|sudafricano|south african|za|rsa");
        add("MA", "marruecos|morocco|moroccan|ma|mar");
        add("EG", "egipto|egypt|egyptian|eg|egy");
        add("IN", "india|indian|hindu");
        // Each ISO code not added by hand gets its English and Spanish display names, cleaned the
        // same way as the input; a code whose English name cleans to empty is skipped.
        for (String code : Locale.getISOCountries()) {
            final Locale locale = new Locale("", code);
            final String english = clean(locale.getDisplayCountry(Locale.ENGLISH));
            final String spanish = clean(locale.getDisplayCountry(new Locale("es")));
            if (!english.isEmpty() && !COUNTRIES.containsKey(code)) {
                // Pattern.quote keeps the display names literal inside the alternation.
                add(code, Pattern.quote(english) + "|" + Pattern.quote(spanish));
            }
        }
    }
    /**
     * Parsed view of one folder name: the countries it mentions plus whether it reads as an events
     * folder or a sports folder.
     */
    public static final class Folder {
        public final String name;
        public final Set<String> countries;
        public final boolean events;
        public final boolean sports;
        private Folder(String name, Set<String> countries, boolean events, boolean sports) {
            this.name = name;
            this.countries = Collections.unmodifiableSet(countries);
            this.events = events;
            this.sports = sports;
        }
    }
    /**
     * The surrounding word boundaries make "ar" match in "liga ar" but not inside "mar", and
     * "costa rica" only as whole words.
     */
    private static void add(String code, String aliases) {
        COUNTRIES.put(code, Pattern.compile("\\b(?:" + aliases + ")\\b"));
    }
    private static String clean(String value) {
        return ArenaPolicy.normalize(value);
    }
    /**
     * Returns every code whose alias pattern is found in the normalized name, so a name mentioning
     * two countries yields two codes, which leagueCountry treats as ambiguous.
     */
    private static Set<String> countries(String value) {
        final String clean = clean(value);
        final Set<String> found = new LinkedHashSet<>();
        COUNTRIES.forEach((code, pattern) -> { if (pattern.matcher(clean).find()) found.add(code); });
        // Compact uppercase labels such as "DE", "DE | ..." or "DE · ..." count
        // as Germany; "de" is not one of the German aliases.
        if (value != null && (value.trim().equals("DE") || value.trim().matches("^DE[ |:·-].*"))) found.add("DE");
        return found;
    }
    /** Resolve a playable entry's country from its own name first, then its containing group. */
    public static String leagueCountry(String group, String name) {
        final Set<String> entryCountries = countries(name);
        // Exactly one country in the entry name wins; zero or several fall through.
        if (entryCountries.size() == 1) return entryCountries.iterator().next();
        // Do not let a parent folder override a non-empty league/event label.
        if (!clean(name).isEmpty()) return "";
        // Reached only when the entry name normalizes to empty, such as null or punctuation only,
        // so the group name is consulted instead.
        final Set<String> groupCountries = countries(group);
        if (groupCountries.size() == 1) return groupCountries.iterator().next();
        // No country or several countries in the group both give "".
        return "";
    }
    /**
     * Builds the Folder from one normalization of the name; a null name is stored as "" and yields
     * no countries and both flags false.
     */
    public static Folder index(String name) {
        final String clean = clean(name);
        return new Folder(name == null ? "" : name,
                countries(name),
                Pattern.compile("\\b(?:eventos?|events?|partidos|jornadas)\\b").matcher(clean).find(),
                Pattern.compile("\\b(?:deportes?|sports?|futbol|soccer|basketball|baloncesto|beisbol|motor|tenis|tennis|hockey|mma|boxeo)\\b").matcher(clean).find());
    }
    /**
     * Ranks a folder for a country: 0 for a sports folder of that country, 1 for
     * another folder of that country, 2 for an events folder without a country,
     * and -1 otherwise.
     */
    public static int rank(Folder folder, String country) {
        // An empty country never matches, so only events folders can score. Example: a folder with
        // countries {AR} and the sports flag set ranks 0 for "AR"; without the sports flag it
        // ranks 1.
        if (!country.isEmpty() && folder.countries.contains(country)) return folder.sports ? 0 : 1;
        // An events folder that names some other country gets -1, not 2.
        if (folder.events && folder.countries.isEmpty()) return 2;
        return -1;
    }
}
