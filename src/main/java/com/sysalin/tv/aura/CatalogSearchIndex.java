/*
 * Builds a reusable search index over a catalog: each entry keeps a row with its normalized title
 * and alias plus space-free forms, so queries skip normalization. Rows repeating a type and id
 * pair are dropped, keeping the first. find runs a strict pass and, only when that finds nothing,
 * a compact pass, keeping the best hits in a bounded heap; aliasMatches instead scans entries in
 * order for exact titles. A new index can take over a previous one's entries when the catalog only
 * grew at the end.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

// Índice de búsqueda reutilizable con títulos y alias ya normalizados.
public final class CatalogSearchIndex {
    /**
     * One indexed row; order is its position in entries and breaks rank ties.
     */
    private static final class Entry {
        final AuraCatalog.Item item;
        final String title;
        final String alias;
        final String compactTitle;
        final String compactAlias;
        final int order;

        Entry(AuraCatalog.Item item, String alias, int order) {
            this.item = item;
            this.title = SearchTextPolicy.normalize(item.title);
            this.alias = SearchTextPolicy.normalize(alias);
            // The space-free forms are what the compact pass ranks.
            this.compactTitle = title.replace(" ", "");
            this.compactAlias = this.alias.replace(" ", "");
            this.order = order;
        }
    }

    private static final class Hit {
        final Entry entry;
        final int rank;

        Hit(Entry entry, int rank) {
            this.entry = entry;
            this.rank = rank;
        }
    }

    /**
     * entries holds rows in index order; keys holds the "type:id" strings already indexed, for
     * duplicate checks.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final java.util.Set<String> keys = new java.util.HashSet<>();

    public CatalogSearchIndex(List<AuraCatalog.Item> catalog, java.util.function.Function<AuraCatalog.Item, String> aliases) {
        this(null, catalog, aliases);
    }

    // Reutiliza las entradas ya normalizadas cuando el nuevo catálogo añade exactamente filas al final.
    public CatalogSearchIndex(CatalogSearchIndex previous, List<AuraCatalog.Item> catalog,
                              java.util.function.Function<AuraCatalog.Item, String> aliases) {
        // Reuse needs entry i of the previous index to be the very same object (==) as catalog row
        // i for every previous entry; only then are its entries and keys copied and the loop
        // resumes after them. Positions are compared directly, so they line up only when the
        // previous build skipped no row, and copied entries keep their old aliases.
        boolean appendOnly = previous != null && previous.entries.size() <= catalog.size();
        if (appendOnly) for (int i = 0; i < previous.entries.size(); i++) if (previous.entries.get(i).item != catalog.get(i)) {
            appendOnly = false;
            break;
        }
        if (appendOnly) {
            entries.addAll(previous.entries);
            keys.addAll(previous.keys);
        }
        for (int i = appendOnly ? previous.entries.size() : 0; i < catalog.size(); i++) {
            AuraCatalog.Item item = catalog.get(i);
            // Null rows and repeated type:id pairs are skipped; a null aliases function gives
            // every entry an empty alias.
            if (item != null && keys.add(item.type + ":" + item.id))
                entries.add(new Entry(item, aliases == null ? "" : aliases.apply(item), entries.size()));
        }
    }

    /**
     * Returns items whose type is a key of accepted, whose raw, not normalized, title is in that
     * key's set, and that pass include, in index order up to limit. An empty map or limit <= 0
     * gives an immutable empty list.
     */
    public List<AuraCatalog.Item> aliasMatches(Map<String, java.util.Set<String>> accepted, int limit,
                                               java.util.function.Predicate<AuraCatalog.Item> include) {
        if (accepted.isEmpty() || limit <= 0) return Collections.emptyList();
        List<AuraCatalog.Item> result = new ArrayList<>();
        for (Entry entry : entries) {
            java.util.Set<String> titles = accepted.get(entry.item.type);
            if (titles == null || !titles.contains(entry.item.title) || !include.test(entry.item)) continue;
            result.add(entry.item);
            if (result.size() >= limit) break;
        }
        return result;
    }

    public List<AuraCatalog.Item> find(String text, int limit) {
        return find(text, limit, item -> true);
    }

    /**
     * The compact pass runs only when the strict pass finds nothing, so strict and compact hits
     * are never mixed.
     */
    public List<AuraCatalog.Item> find(String text, int limit, java.util.function.Predicate<AuraCatalog.Item> include) {
        SearchTextPolicy.Query query = SearchTextPolicy.query(text);
        if (query.empty() || limit <= 0) return Collections.emptyList();
        List<AuraCatalog.Item> strict = find(query, limit, false, include);
        return strict.isEmpty() ? find(query, limit, true, include) : strict;
    }

    private List<AuraCatalog.Item> find(SearchTextPolicy.Query query, int limit, boolean compact, java.util.function.Predicate<AuraCatalog.Item> include) {
        // A lower rank is better; equal ranks keep index order.
        Comparator<Hit> order = Comparator.<Hit>comparingInt(hit -> hit.rank)
                .thenComparingInt(hit -> hit.entry.order);
        // The reversed order puts the weakest kept hit at the head; 128 caps only the initial
        // capacity, not the result. With limit 1, a hit of rank 2 at order 0 is replaced by a
        // later hit of rank 1.
        PriorityQueue<Hit> best = new PriorityQueue<>(Math.min(limit, 128), order.reversed());
        for (Entry entry : entries) {
            // The better of the title and alias ranks counts; an empty alias is treated as no
            // match, and Integer.MAX_VALUE from both skips the entry.
            int rank = Math.min(query.rankNormalized(entry.title, entry.compactTitle, compact),
                    entry.alias.isEmpty() ? Integer.MAX_VALUE : query.rankNormalized(entry.alias, entry.compactAlias, compact));
            if (rank == Integer.MAX_VALUE || !include.test(entry.item)) continue;
            Hit hit = new Hit(entry, rank);
            if (best.size() < limit) best.add(hit);
            else if (order.compare(hit, best.peek()) < 0) {
                best.poll();
                best.add(hit);
            }
        }
        // Heap order is not sorted, so hits are sorted before their items are returned.
        List<Hit> ranked = new ArrayList<>(best);
        ranked.sort(order);
        List<AuraCatalog.Item> result = new ArrayList<>();
        for (Hit hit : ranked) result.add(hit.entry.item);
        return result;
    }
}
