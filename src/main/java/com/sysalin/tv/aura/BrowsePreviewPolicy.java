/*
 * Picks which catalog item the browse screen previews and which kind of preview to play for it.
 */
package com.sysalin.tv.aura;

import java.util.List;

public final class BrowsePreviewPolicy {
    private BrowsePreviewPolicy() {}

    /**
     * Returns the catalog's own instance matching current by type and id, else the first item, or
     * null for an empty catalog.
     */
    public static AuraCatalog.Item selected(List<AuraCatalog.Item> catalog, AuraCatalog.Item current) {
        if (current != null) for (AuraCatalog.Item item : catalog) if (item.type.equals(current.type) && item.id.equals(current.id)) return item;
        return catalog.isEmpty() ? null : catalog.get(0);
    }

    /**
     * Live items give "live" even though the flag is named trailer; other unknown types give
     * "none".
     */
    public static String mode(AuraCatalog.Item item, boolean focused, boolean trailer) {
        if (item == null || !focused || !trailer) return "none";
        if (item.type.equals("live")) return "live";
        return item.type.equals("movies") || item.type.equals("series") ? "trailer" : "none";
    }
}
