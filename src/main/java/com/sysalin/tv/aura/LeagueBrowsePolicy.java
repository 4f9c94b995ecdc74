/*
 * Holds the countries offered for league browsing, grouped by region, plus small validators and a
 * keyword classifier for competition names. COUNTRIES is built once from compact code:name strings
 * and exposed read-only. Each Country names itself in Spanish or English through Locale, with
 * fixed Spanish names for the GB- home nations. competition normalizes a name with
 * EventSearch.norm and matches keyword patterns per filter type, where international combines the
 * three narrower ones.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Country list and competition filters used for league browsing. */
public final class LeagueBrowsePolicy {
    /**
     * key is a two-letter country code or a GB- home-nation code, api the English name from the
     * table, region either america or europe.
     */
    public static final class Country {
        public final String key;
        public final String api;
        public final String region;

        Country(String key, String api, String region) {
            this.key = key; this.api = api; this.region = region;
        }

        public String label(boolean english) {
            // GB- codes are handled apart from Locale: English uses api, Spanish the fixed names;
            // default only runs for a GB- code not listed there.
            if (key.startsWith("GB-")) return english ? api : switch (key) {
                case "GB-ENG" -> "Inglaterra";
                case "GB-SCO" -> "Escocia";
                case "GB-WAL" -> "Gales";
                case "GB-NIR" -> "Irlanda del Norte";
                default -> new Locale("", key).getDisplayCountry(new Locale("es"));
            };
            // Other codes use the JVM's locale data, e.g. "DE" gives "Germany" or "Alemania".
            return new Locale("", key).getDisplayCountry(english ? Locale.ENGLISH : new Locale("es"));
        }
    }

    public static final List<Country> COUNTRIES;
    static {
        List<Country> values = new ArrayList<>();
        // Order within each string is the list order, with america before europe.
        add(values, "america", "AR:Argentina|BO:Bolivia|BR:Brazil|CL:Chile|CO:Colombia|"
                + "EC:Ecuador|PY:Paraguay|PE:Peru|UY:Uruguay|VE:Venezuela|CA:Canada|"
                + "US:United States|MX:Mexico|BZ:Belize|CR:Costa Rica|SV:El Salvador|"
                + "GT:Guatemala|HN:Honduras|NI:Nicaragua|PA:Panama|"
                + "AG:Antigua and Barbuda|AI:Anguilla|AW:Aruba|BB:Barbados|BS:Bahamas|"
                + "BM:Bermuda|BQ:Bonaire|CU:Cuba|CW:Curacao|DM:Dominica|DO:Dominican Republic|"
                + "GD:Grenada|GF:French Guiana|GL:Greenland|GP:Guadeloupe|GY:Guyana|"
                + "HT:Haiti|JM:Jamaica|KN:Saint Kitts and Nevis|KY:Cayman Islands|"
                + "LC:Saint Lucia|MF:Saint Martin|MQ:Martinique|MS:Montserrat|"
                + "PR:Puerto Rico|SR:Suriname|SX:Sint Maarten|TC:Turks and Caicos Islands|"
                + "TT:Trinidad and Tobago|VC:Saint Vincent and the Grenadines|"
                + "VG:British Virgin Islands|VI:US Virgin Islands|FK:Falkland Islands");
        add(values, "europe", "AL:Albania|AD:Andorra|AM:Armenia|AT:Austria|AZ:Azerbaijan|"
                + "BY:Belarus|BE:Belgium|BA:Bosnia and Herzegovina|BG:Bulgaria|HR:Croatia|"
                + "CY:Cyprus|CZ:Czech Republic|DK:Denmark|EE:Estonia|FO:Faroe Islands|"
                + "FI:Finland|FR:France|GE:Georgia|DE:Germany|GI:Gibraltar|GR:Greece|"
                + "HU:Hungary|IS:Iceland|IE:Ireland|IL:Israel|IT:Italy|KZ:Kazakhstan|"
                + "XK:Kosovo|LV:Latvia|LI:Liechtenstein|LT:Lithuania|LU:Luxembourg|"
                + "MT:Malta|MD:Moldova|MC:Monaco|ME:Montenegro|NL:Netherlands|"
                + "MK:North Macedonia|NO:Norway|PL:Poland|PT:Portugal|RO:Romania|RU:Russia|"
                + "SM:San Marino|RS:Serbia|SK:Slovakia|SI:Slovenia|ES:Spain|SE:Sweden|"
                + "CH:Switzerland|TR:Turkey|UA:Ukraine|GB-ENG:England|GB-SCO:Scotland|"
                + "GB-WAL:Wales|GB-NIR:Northern Ireland");
        // Wrapped read-only so callers cannot change the shared list.
        COUNTRIES = Collections.unmodifiableList(values);
    }
    private static void add(List<Country> values, String region, String codes) {
        for (String item : codes.split("\\|")) {
            // Splits on the first colon only, giving key "GB-ENG" and api "England".
            String[] pair = item.split(":", 2);
            values.add(new Country(pair[0], pair[1], region));
        }
    }

    /**
     * Accepts 1 to 20 digits with no leading zero, e.g. "42" but not "0", "042" or "-1"; it checks
     * form, not numeric range.
     */
    public static boolean validId(String value) { return value != null && value.matches("[1-9][0-9]{0,19}"); }
    public static int visibleCount(int current, int increment) {
        // Clamps increment to at least 0 and at most current bounded to 40..10000, e.g. current 25
        // with increment 100 gives 40, current 500 gives 100, current 20000 with increment 50000
        // gives 10000.
        return Math.min(Math.max(0, increment), Math.max(40, Math.min(10000, current)));
    }

    public static boolean competition(String value, String type) {
        String text = EventSearch.norm(value);
        return switch (type) {
            // Recurses with the narrower types, so any America-cup, Europe-cup or friendly name
            // also counts as international; unknown types return false.
            case "international" -> competition(value, "america-cups") || competition(value, "europe-cups")
                    || competition(value, "friendlies")
                    || text.matches(".*\\b(?:fifa|world cup|copa mundial|mundial|international|internacional|intercontinental|olympic|olimpicos|nations league|qualifiers|qualification|afc|caf|ofc|asian cup|africa cup|african cup)\\b.*");
            // European-cup words are ignored when another confederation or Asian/African appears,
            // e.g. "afc champions league" stays out of europe-cups.
            case "europe-cups" -> text.matches(".*\\b(?:uefa|european championships|european championship|champions league|europa league|conference league|european cup)\\b.*")
                    && !text.matches(".*\\b(?:afc|caf|concacaf|ofc|asian|african)\\b.*");
            case "america-cups" -> text.matches(".*\\b(?:conmebol|concacaf|libertadores|sudamericana|copa america|gold cup|copa oro|leagues cup|campeones cup|caribbean cup|copa caribe|south american championship|sudamericano|uncaf)\\b.*");
            case "friendlies" -> text.matches(".*\\b(?:friendlies|friendly|amistosos?|amistades)\\b.*");
            default -> false;
        };
    }

    private LeagueBrowsePolicy() {}
}
