/*
 * Builds Spanish audio-track labels from a language code, track name, channel count and whether
 * the track can be played.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

public final class AudioLabels {
    public static String language(String code) {
        String c = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        // The region subtag is dropped, e.g. "pt-BR" gives "pt", and the three-letter codes below
        // map to two-letter ones.
        c = c.split("-", 2)[0];
        switch (c) {
            case "deu": case "ger": c = "de"; break;
            case "eng": c = "en"; break;
            case "fra": case "fre": c = "fr"; break;
            case "por": c = "pt"; break;
            case "spa": c = "es"; break;
            default: break;
        }
        if (c.isEmpty() || c.equals("und")) return "";
        final String name = Locale.forLanguageTag(c).getDisplayLanguage(new Locale("es"));
        if (name.isEmpty()) return "";
        // Capitalizes the first letter with Spanish rules, e.g. "spa" gives "es", then "español",
        // then "Español".
        return name.substring(0, 1).toUpperCase(new Locale("es")) + name.substring(1);
    }

    public static String title(int position, String code, String track, int channels, boolean selectable) {
        final String language = language(code);
        final String name = track == null ? "" : track.trim();
        // The track name is appended unless empty or equal to the language ignoring case; position
        // 1, "spa", "Spanish", 2 channels gives "1. Español · Spanish · Estéreo".
        final String base = language.isEmpty()
                ? (name.isEmpty() ? "Sin idioma indicado" : name)
                : (name.isEmpty() || language.equalsIgnoreCase(name) ? language : language + " · " + name);
        final String layout = channels == 1 ? " · Mono"
                : channels == 2 ? " · Estéreo"
                : channels == 6 ? " · 5.1"
                : channels == 8 ? " · 7.1"
                : "";
        return position + ". " + base + layout + (selectable ? "" : " · No compatible");
    }

    private AudioLabels() {}
}
