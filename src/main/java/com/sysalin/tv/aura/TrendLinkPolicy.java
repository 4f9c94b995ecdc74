/*
 * Picks the local item a trending TMDB result should open, or null. The first item of the same
 * type whose resolved or stored TMDB id equals the result's id wins at once. Failing that, an item
 * is accepted only if it alone has an exact title match and a title year that the release date
 * starts with, so ambiguous names link nowhere.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class TrendLinkPolicy {
    private TrendLinkPolicy() {}

    public static AuraCatalog.Item choose(JSONObject body,
                                          List<AuraCatalog.Item> items,
                                          Map<String, String> resolvedIds) {
        String id = body.optString("id");
        String type = TmdbCatalogIndex.type(body, "movie");
        String date = body.optString(type.equals("series")
                ? "first_air_date" : "release_date");
        if ((!type.equals("movies") && !type.equals("series")) ||
                body.optBoolean("adult") || !id.matches("[1-9][0-9]*")) return null;
        TitleMatchPolicy.Query query = new TitleMatchPolicy.Query(body);
        List<AuraCatalog.Item> fallback = new ArrayList<>();
        for (AuraCatalog.Item item : items) {
            if (!item.type.equals(type)) continue;
            // A resolved id, when present, replaces the item's stored TMDB id for both the direct
            // check and rank.
            String visibleId = resolvedIds.getOrDefault(item.id, item.tmdbId);
            if (id.equals(visibleId)) return item;
            if (query.rank(item, visibleId, null) != 2 ||
                    TmdbCatalogIndex.year(item.title).isEmpty() ||
                    !date.startsWith(TmdbCatalogIndex.year(item.title))) continue;
            fallback.add(item);
        }
        return fallback.size() == 1 ? fallback.get(0) : null;
    }
}
