/*
 * Groups live channels that are one channel under different stream names, such as numbered options
 * or backups, within the same country context. key reduces a title to a comparison key, country
 * reads a country from the title prefix or the folder, and find lists the matching channels after
 * the source.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChannelVariants {

    private ChannelVariants() {
    }

    static String key(String value) {
        String text = value == null ? "" : value;
        // Removes option markers such as "Opción 2" or "OP.3" before the trailing "backup" or
        // "respaldo" is stripped and the text normalized.
        text = text.replaceAll("(?iu)\\b(?:OPCION|OPCIÓN|OPTION|OP)\\.?\\s*[1-9]\\b", "");
        text = ChannelNames.clean(text).replaceAll("(?iu)\\s*\\b(?:backup|respaldo)\\s*$", "");
        return ArenaPolicy.normalize(text).trim();
    }

    private static String country(AuraCatalog.Item item, Map<String, String> categories) {
        String folder = LiveFolderPolicy.countryCode(categories.getOrDefault(item.category, ""));
        String title = item.title;
        // A prefix before '|' is used only when the bar sits at index 1 to 63, and it then
        // overrides the folder's country.
        int separator = title.indexOf('|');
        String prefix = separator <= 0 || separator >= 64
                ? ""
                : LiveFolderPolicy.countryCode(title.substring(0, separator));
        return prefix.isEmpty() ? folder : prefix;
    }

    /**
     * Returns the source followed by the live channels that share its
     * normalized name and country context.
     */
    public static List<AuraCatalog.Item> find(AuraCatalog.Item source, List<AuraCatalog.Item> items,
                                        Map<String, String> categories) {
        List<AuraCatalog.Item> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        result.add(source);
        ids.add(source.id);
        String sourceKey = key(source.title);
        String sourceCountry = country(source, categories);
        // An empty or generic "canal" key would pair unrelated channels, so only the source is
        // returned.
        if (sourceKey.isEmpty() || sourceKey.equals("canal")) return result;
        for (AuraCatalog.Item candidate : items) {
            if (!candidate.type.equals("live") || !key(candidate.title).equals(sourceKey)) continue;
            String candidateCountry = country(candidate, categories);
            // When the source declares a country the candidate must share it;
            // otherwise neither may declare one and both must sit in the same category.
            boolean sameContext = !sourceCountry.isEmpty()
                    ? sourceCountry.equals(candidateCountry)
                    : candidateCountry.isEmpty() && source.category.equals(candidate.category);
            // ids.add rejects the source and repeated ids, so each channel appears once.
            if (sameContext && ids.add(candidate.id)) result.add(candidate);
        }
        return result;
    }
}
