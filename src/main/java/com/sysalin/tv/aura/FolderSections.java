package com.sysalin.tv.aura;

import java.util.Arrays;
import java.util.List;

/** Top-level folder categories, in display order. */
public final class FolderSections {
    public static final List<String> ORDER = Arrays.asList("PPV", "Eventos", "Países",
            "Deportes", "Noticias", "Cine y series", "Kids", "Música", "Especiales", "Adultos");

    /** Maps a live folder group to one of the ORDER sections by kind, country and icon. */
    public static String section(LiveFolderPolicy.Group group) {
        // Kind is checked before country, so adult, PPV and event folders never land under Países.
        if (group.kind.equals("adult")) return "Adultos";
        if (group.kind.equals("ppv")) return "PPV";
        if (group.kind.equals("event")) return "Eventos";
        if (!group.country.isEmpty()) return "Países";
        // Icon names not listed here, including plain tv and clock, fall into Especiales.
        switch (FolderPresentation.icon(group.label, group.kind)) {
            case "sport":
            case "baseball": return "Deportes";
            case "news": return "Noticias";
            case "movie":
            case "entertainment": return "Cine y series";
            case "music": return "Música";
            case "kids": return "Kids";
            default: return "Especiales";
        }
    }

    private FolderSections() {}
}
