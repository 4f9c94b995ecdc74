/*
 * Cleans raw channel titles for display. It removes symbols and emoji, a leading country name
 * before a separator, a leading country segment before "|", and quality tags, and it rewrites
 * option markers as "(n)". Results are memoised in a bounded, synchronized access-order map keyed
 * by the raw text. initials builds a two-character badge from the cleaned name.
 */
package com.sysalin.tv.aura;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ChannelNames {
    /**
     * Access order plus removeEldestEntry makes this an LRU cache. Once it holds more than 2000
     * entries, the least recently used name is evicted.
     */
    private static final Map<String, String> CACHE = Collections.synchronizedMap(new LinkedHashMap<String, String>(256, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 2000; }
    });
    private static final Pattern QUALITY = Pattern.compile(
            "(?i)\\b(?:FULL\\s*HD|FHD|UHD|HD|SD|4K|8K|HEVC|H\\.?265|H\\.?264|1080P|720P|2160P)\\b");
    private static final Pattern PREFIX = Pattern.compile(
            "(?iu)^\\s*(?:uruguay|argentina|brasil|brazil|mexico|m\u00e9xico|colombia|chile|per[u\u00fa]|ecuador|paraguay|bolivia|venezuela|costa rica|panam[a\u00e1]|guatemala|honduras|el salvador|nicaragua|rep[u\u00fa]blica dominicana|puerto rico|cuba|estados unidos|usa|us|uy|ar|br|mx|co|cl|pe|ec|espa[n\u00f1]a|spain|es|uk|gb|canad[a\u00e1]|france|francia|italia|germany|alemania|portugal|united states|united kingdom)" +
            "\\s*(?:[|:\u2014\u2013-]+|\\s+[|:\u2014\u2013-])\\s*");

    private ChannelNames() {}

    public static String clean(String raw) {
        if (raw == null) return "Canal";
        // A raw name is cleaned only once while it stays cached. Repeated calls return the stored
        // result.
        String cached = CACHE.get(raw);
        if (cached != null) return cached;
        StringBuilder builder = new StringBuilder();
        // Drop emoji, symbols, variation selectors and regional indicator flags.
        raw.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            // Other symbols, emoji joiners, variation selectors, keycaps and regional-indicator
            // letters are dropped. Letters, digits, punctuation and math symbols such as "+" are
            // kept.
            if (type != Character.OTHER_SYMBOL && type != Character.SURROGATE
                    && cp != 0xFE0F && cp != 0xFE0E && cp != 0x200D && cp != 0x20E3
                    && !(cp >= 0x1F1E6 && cp <= 0x1F1FF)) builder.appendCodePoint(cp);
        });
        String value = PREFIX.matcher(builder.toString()).replaceFirst("");
        // A leading segment of up to 64 characters before the first "|" is removed only if,
        // lower-cased and trimmed, it is a known country name or two-letter code.
        int country = value.indexOf('|');
        if (country > 0 && country < 64 && Countries.NAMES.contains(
                value.substring(0, country).trim().toLowerCase(Locale.ROOT)))
            value = value.substring(country + 1);
        // For example, "ESPN [OPCION 2] HD" loses "HD", its option marker becomes "(2)", spacing
        // is collapsed, and the result is "ESPN (2)". Empty bracket pairs such as "()" are
        // removed.
        value = QUALITY.matcher(value).replaceAll("")
                .replaceAll("(?i)(?:[\\[(]\\s*)?\\b(?:OPCION|OPCI\u00d3N|OPTION|OP)\\.?\\s*([1-9])\\b(?:\\s*[\\])])?", "($1)")
                .replaceAll("[\\[\\]()]+\\s*[\\[\\])]", "")
                .replaceAll("[|]+", " ")
                .replaceAll("\\s+", " ")
                .replaceAll("^[\\s:\u2014\u2013-]+|[\\s:\u2014\u2013-]+$", "")
                .trim();
        // A name that is empty after cleaning becomes "Canal", and that fallback is cached too.
        String clean = value.isEmpty() ? "Canal" : value;
        CACHE.put(raw, clean);
        return clean;
    }

    public static String initials(String name) {
        // Keeps only letters and digits, then takes the first two in upper case. For example,
        // "ESPN (2)" gives "ES", and a name with no letters or digits, such as "+++", gives "TV".
        String safe = clean(name).replaceAll("[^\\p{L}\\p{N}]", "");
        return safe.isEmpty() ? "TV" : safe.substring(0, Math.min(2, safe.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Built on first access. It holds English and Spanish display names plus the lower-cased
     * two-letter code of every ISO country.
     */
    private static final class Countries {
        static final Set<String> NAMES = new HashSet<>();
        static {
            for (String code : Locale.getISOCountries()) {
                Locale locale = new Locale("", code);
                NAMES.add(locale.getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ROOT));
                NAMES.add(locale.getDisplayCountry(new Locale("es")).toLowerCase(Locale.ROOT));
                NAMES.add(code.toLowerCase(Locale.ROOT));
            }
        }
    }
}
