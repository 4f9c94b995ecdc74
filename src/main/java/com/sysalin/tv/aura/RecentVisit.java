package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Captures the live items of a visible list as an unmodifiable copy. */
public final class RecentVisit {
    private RecentVisit() {}

    /**
     * Keeps only "live" items, in their original order. The list is new and read-only, but the
     * items themselves are shared.
     */
    public static List<AuraCatalog.Item> capture(List<AuraCatalog.Item> visibleItems) {
        List<AuraCatalog.Item> items = new ArrayList<>();
        for (AuraCatalog.Item item : visibleItems) {
            if ("live".equals(item.type)) items.add(item);
        }
        return Collections.unmodifiableList(items);
    }
}
