package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class EpgRefreshPlan {
    public static final int LIMIT = 8;

    /**
     * Takes the requested items before the loaded ones, and only live items with an id. The first occurrence of an id
     * wins, and the total is capped at LIMIT (8).
     */
    public static List<AuraCatalog.Item> select(List<AuraCatalog.Item> requested, List<AuraCatalog.Item> loaded) {
        LinkedHashMap<String, AuraCatalog.Item> selected = new LinkedHashMap<>();
        for (List<AuraCatalog.Item> source : Arrays.asList(requested, loaded)) {
            if (selected.size() >= LIMIT) break;
            if (source == null) continue;
            for (AuraCatalog.Item item : source) {
                if (selected.size() >= LIMIT) break;
                if (item != null && "live".equals(item.type) && item.id != null && !item.id.isEmpty())
                    selected.putIfAbsent(item.id, item);
            }
        }
        return new ArrayList<>(selected.values());
    }

    private EpgRefreshPlan() {}
}
