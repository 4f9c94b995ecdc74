package com.sysalin.tv.aura;

/** Requests TMDB posters at one bounded thumbnail size. */
public final class PosterRequestPolicy {
    private PosterRequestPolicy() {}

    public static String thumbnail(String url) {
        if (url == null) return "";
        // Only TMDB "original" or "wNNN" size segments become w342. Other URLs pass through
        // unchanged.
        return url.replaceFirst("^https://image\\.tmdb\\.org/t/p/(?:original|w[0-9]+)/",
                "https://image.tmdb.org/t/p/w342/");
    }
}
