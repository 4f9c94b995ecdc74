/*
 * Turns filter values into a relative TMDB discover path, throwing IllegalArgumentException with a
 * Spanish message for any value outside its allowed range. Type, page, rating, genre, year and
 * language are checked up front; duration is checked last, in the switch.
 */
package com.sysalin.tv.aura;

/** Builds a validated TMDB discover path from the filter values. */
public final class TmdbDiscoverQuery {
    private TmdbDiscoverQuery() {}

    public static String path(String type, String genre, String year,
                              String duration, String language, int minimumRating,
                              String sort, int page) {
        if (!type.equals("movies") && !type.equals("series")) {
            throw new IllegalArgumentException("Tipo inválido");
        }
        if (page < 1 || page > 500 || minimumRating < 0 || minimumRating > 10) {
            throw new IllegalArgumentException("Filtro inválido");
        }
        if (!genre.isEmpty() && !genre.matches("[1-9][0-9]*")) {
            throw new IllegalArgumentException("Género inválido");
        }
        // Accepts years from 1800 through 2199.
        if (!year.isEmpty() && !year.matches("(?:18|19|20|21)\\d{2}")) {
            throw new IllegalArgumentException("Escribe un año de cuatro cifras");
        }
        if (!language.isEmpty() && !language.matches("[a-z]{2}")) {
            throw new IllegalArgumentException("Idioma inválido");
        }
        // Any sort value other than "rating" falls back to popularity.
        String tmdbSort = sort.equals("rating")
                ? "vote_average.desc" : "popularity.desc";
        // Example: ("series", "18", "2020", "any", "es", 7, "rating", 2) gives
        // "discover/tv?include_adult=false&page=2&sort_by=vote_average.desc&with_genres=18&first_air_date_year=2020&with_original_language=es&vote_average.gte=7&vote_count.gte=50".
        StringBuilder path = new StringBuilder("discover/")
                .append(type.equals("series") ? "tv" : "movie")
                .append("?include_adult=false&page=").append(page)
                .append("&sort_by=").append(tmdbSort);
        if (!genre.isEmpty()) path.append("&with_genres=").append(genre);
        if (!year.isEmpty()) path.append(type.equals("series")
                ? "&first_air_date_year=" : "&primary_release_year=").append(year);
        if (!language.isEmpty()) path.append("&with_original_language=").append(language);
        if (minimumRating > 0) path.append("&vote_average.gte=").append(minimumRating);
        // A vote-count floor comes with rating-based filtering: 50 when sorting by rating,
        // otherwise 10 when only a minimum rating is set.
        if (sort.equals("rating") || minimumRating > 0) path.append("&vote_count.gte=")
                .append(sort.equals("rating") ? 50 : 10);
        // Durations map to runtimes of 1–89, 90–120 and 121 or more minutes; any other value
        // throws here.
        switch (duration) {
            case "short":
                path.append("&with_runtime.gte=1&with_runtime.lte=89");
                break;
            case "medium":
                path.append("&with_runtime.gte=90&with_runtime.lte=120");
                break;
            case "long":
                path.append("&with_runtime.gte=121");
                break;
            case "any":
                break;
            default:
                throw new IllegalArgumentException("Duración inválida");
        }
        return path.toString();
    }
}
