/*
 * Resolves country names, including youth and women's team names, to codes and Spanish upper-case
 * wordmarks. A static table built from JDK locale names plus extra spellings serves code, and
 * label reuses code before adding age and gender suffixes.
 */
package com.sysalin.tv.aura;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps country names in English or Spanish to country codes and builds
 * upper-case Spanish labels for them.
 */
public final class CountryWordmarkPolicy {

    private static final Map<String, String> CODES = new HashMap<>();

    static {
        // Each ISO code is keyed by its English and Spanish display names in normalized form; the
        // explicit entries below run afterwards and override any equal key.
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            CODES.put(ArenaPolicy.normalize(locale.getDisplayCountry(Locale.ENGLISH)), code);
            CODES.put(ArenaPolicy.normalize(locale.getDisplayCountry(new Locale("es"))), code);
        }
        // The UK home nations get subdivision-style codes that Locale cannot display, so label
        // names them itself.
        CODES.put("england", "GB-ENG");
        CODES.put("inglaterra", "GB-ENG");
        CODES.put("scotland", "GB-SCT");
        CODES.put("wales", "GB-WLS");
        CODES.put("northern ireland", "GB-NIR");
        CODES.put("turkey", "TR");
        CODES.put("czech republic", "CZ");
        CODES.put("dr congo", "CD");
        CODES.put("democratic republic of congo", "CD");
        CODES.put("bosnia herzegovina", "BA");
        CODES.put("bosnia and herzegovina", "BA");
        CODES.put("cote d ivoire", "CI");
        CODES.put("usa", "US");
        CODES.put("south korea", "KR");
        CODES.put("korea republic", "KR");
        CODES.put("ivory coast", "CI");
        CODES.put("congo dr", "CD");
        CODES.put("cape verde", "CV");
        CODES.put("st lucia", "LC");
        CODES.put("st kitts and nevis", "KN");
    }

    private CountryWordmarkPolicy() {
    }

    public static String code(String source) {
        // Age groups and gender words are removed before lookup, so a source normalizing to
        // "england u21 women" resolves to GB-ENG.
        String value = ArenaPolicy.normalize(source)
                .replaceAll("\\b(?:u[0-9]{2}|women|womens|men|femenino|femenina|masculino)\\b", "")
                .replaceAll("\\s+", " ").trim();
        return CODES.getOrDefault(value, "");
    }

    public static String label(String source) {
        String code = code(source);
        // Unknown names come back unchanged rather than empty.
        if (code.isEmpty()) return source;
        Matcher age = Pattern.compile("\\bu[0-9]{2}\\b")
                .matcher(ArenaPolicy.normalize(source));
        // A source normalizing to "england u21 women" yields "INGLATERRA U21 FEM."; men's words
        // add no suffix.
        String suffix = (age.find() ? " " + age.group().toUpperCase(Locale.ROOT) : "");
        if (ArenaPolicy.normalize(source).matches(".*\\b(women|womens|femenino|femenina)\\b.*")) suffix += " FEM.";
        if (code.equals("GB-ENG")) return "INGLATERRA" + suffix;
        if (code.equals("GB-SCT")) return "ESCOCIA" + suffix;
        if (code.equals("GB-WLS")) return "GALES" + suffix;
        if (code.equals("GB-NIR")) return "IRLANDA DEL NORTE" + suffix;
        return new Locale("", code).getDisplayCountry(new Locale("es")).toUpperCase(new Locale("es")) + suffix;
    }
}
