/*
 * Chooses one poster address for a catalog row from up to four candidate fields, returning "" when
 * none qualifies.
 */
package com.sysalin.tv.aura;

import java.util.regex.Pattern;

final class CatalogPoster {
    private static final Pattern TMDB_PATH = Pattern.compile("/[a-zA-Z0-9_-]+\\.(?:jpg|png|webp)");

    /**
     * Live rows accept only a full stream address. Series try cover first and other types try
     * stream first; a full http or https address is returned as is, and a single path segment with
     * a jpg, png or webp name, such as "/a_1.jpg", is joined to the TMDB w342 image base.
     */
    static String resolve(String type, String stream, String cover, String zbox, String tmdb) {
        if ("live".equals(type))
            return absolute(stream) ? stream : "";
        String[] fields = "series".equals(type)
                ? new String[]{cover, stream, zbox, tmdb} : new String[]{stream, cover, zbox, tmdb};
        for (String field : fields) {
            if (absolute(field))
                return field;
            if (field != null && TMDB_PATH.matcher(field).matches())
                return "https://image.tmdb.org/t/p/w342" + field;
        }
        return "";
    }

    private static boolean absolute(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }
}
