/*
 * Picks the record whose metadata should be fetched: an episode becomes a series-level item built
 * from its series id and title, any other item is returned unchanged, and an episode without a
 * numeric series id gives null.
 */
package com.sysalin.tv.aura;

public final class TitleMetadataPolicy {
    private TitleMetadataPolicy() {}

    /** Episodes borrow their series metadata; other records are their own target. */
    public static AuraCatalog.Item target(AuraCatalog.Item item) {
        if (!item.type.equals("episode")) return item;
        if (item.seriesId == null || !item.seriesId.matches("[0-9]{1,20}")) return null;
        String title = item.title;
        // Example: "Show · S1E2" gives "Show"; with no separator the whole title is used.
        int separator = title.indexOf(" · ");
        String series = separator >= 0 ? title.substring(0, separator) : title;
        return new AuraCatalog.Item(item.seriesId, series, item.art, "mp4",
                item.category, "series", item.added);
    }
}
