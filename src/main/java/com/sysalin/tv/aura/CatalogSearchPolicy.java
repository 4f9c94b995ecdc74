/*
 * One-shot search over a plain list without a prebuilt index: each call ranks every title and
 * alias through the query and keeps the best limit hits in a bounded heap. Unlike
 * CatalogSearchIndex, it has no compact fallback pass.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public final class CatalogSearchPolicy {
    private CatalogSearchPolicy() {}

    // En catálogos grandes extrae solo los mejores resultados; en empates conserva el orden original.
    public static List<AuraCatalog.Item> find(List<AuraCatalog.Item> catalog, String text, int limit,
                                              java.util.function.Function<AuraCatalog.Item, String> aliases) {
        // Null, blank or zero-limit input returns an immutable empty list before any query is
        // built.
        if (text == null || text.trim().isEmpty() || limit <= 0) return Collections.emptyList();
        SearchTextPolicy.Query query = SearchTextPolicy.query(text);
        if (query.empty()) return Collections.emptyList();
        class Hit {
            final AuraCatalog.Item item;
            final int rank;
            final int order;

            Hit(AuraCatalog.Item item, int rank, int order) {
                this.item = item;
                this.rank = rank;
                this.order = order;
            }
        }
        Comparator<Hit> order = Comparator.<Hit>comparingInt(hit -> hit.rank)
                .thenComparingInt(hit -> hit.order);
        PriorityQueue<Hit> best = new PriorityQueue<>(order.reversed());
        Set<String> seen = new HashSet<>();
        int position = 0;
        for (AuraCatalog.Item item : catalog) {
            // Only the first row for each type:id pair is ranked.
            if (!seen.add(item.type + ":" + item.id)) continue;
            int rank = query.rank(item.title);
            // The alias rank replaces the title rank only when it is lower.
            if (aliases != null) rank = Math.min(rank, query.rank(aliases.apply(item)));
            if (rank == Integer.MAX_VALUE) continue;
            // position grows only for hits, which keeps input order among them for ties.
            Hit hit = new Hit(item, rank, position++);
            // The head of the reversed-order queue is the weakest kept hit, so a new hit enters
            // only when it beats that head.
            if (best.size() < limit) best.add(hit);
            else if (order.compare(hit, best.peek()) < 0) {
                best.poll();
                best.add(hit);
            }
        }
        // Sorted again because heap iteration order is arbitrary.
        List<Hit> ranked = new ArrayList<>(best);
        ranked.sort(order);
        List<AuraCatalog.Item> result = new ArrayList<>();
        for (Hit hit : ranked) result.add(hit.item);
        return result;
    }
}
