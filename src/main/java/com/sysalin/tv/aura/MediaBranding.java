/*
 * Picks logos, trailers and titles for media items from JSON. selectLogo and selectTrailers rank
 * arrays by language and by vote or type. logo, trailer, trailers and title read values already
 * stored under an item's "info" object. youtubeKey accepts a bare 11-character video id or pulls
 * one from youtu.be and youtube.com URLs.
 */
package com.sysalin.tv.aura;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaBranding {
    /**
     * English ranks above Spanish, and any other code, including empty, ranks 1.
     */
    private static int language(String code) {
        if ("en".equals(code)) return 4;
        if ("es".equals(code)) return 3;
        return 1;
    }
    public static String selectLogo(JSONArray logos) {
        JSONObject selected = null;
        int selectedLanguage = -1;
        double selectedScore = -1;
        for (int i = 0; logos != null && i < logos.length(); i++) {
            JSONObject logo = logos.optJSONObject(i);
            // Only single-segment .png or .svg paths with positive width and height are
            // considered.
            if (logo == null || !logo.optString("file_path").matches("/[a-zA-Z0-9_-]+\\.(?:png|svg)") || logo.optInt("width") <= 0 || logo.optInt("height") <= 0) continue;
            String code = logo.optString("iso_639_1", "");
            int rank = language(code);
            if (rank == 0 && (logo.isNull("iso_639_1") || code.isBlank())) rank = 1;
            if (rank == 0) continue;
            double score = logo.optDouble("vote_average", 0);
            // The higher language rank wins; within a rank the higher vote_average wins, and ties
            // keep the earlier entry. For example, an "en" logo voted 2 beats an "es" logo voted
            // 9.
            if (rank > selectedLanguage || (rank == selectedLanguage && score > selectedScore)) {
                selected = logo;
                selectedLanguage = rank;
                selectedScore = score;
            }
        }
        if (selected == null) return "";
        // An SVG path is requested as PNG at the w500 size.
        return "https://image.tmdb.org/t/p/w500" + selected.optString("file_path").replaceFirst("\\.svg$", ".png");
    }

    public static List<String> selectTrailers(JSONArray videos) {
        List<JSONObject> candidates = new ArrayList<>();
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            // Keeps YouTube entries of type Trailer, Tráiler or Teaser whose key is exactly 11
            // URL-safe characters.
            if (video == null || language(video.optString("iso_639_1")) <= 0 || !"YouTube".equals(video.optString("site")) || !Arrays.asList("Trailer", "Tráiler", "Teaser").contains(video.optString("type")) || !video.optString("key").matches("[a-zA-Z0-9_-]{11}")) continue;
            candidates.add(video);
        }
        // Sorts in descending score order; List.sort is stable, so equal scores keep input order.
        candidates.sort((a, b) -> Integer.compare(videoScore(b), videoScore(a)));
        List<String> result = new ArrayList<>();
        for (JSONObject video : candidates) {
            String key = video.optString("key");
            // Keeps up to four distinct keys.
            if (!result.contains(key) && result.size() < 4) result.add(key);
        }
        return result;
    }

    private static int videoScore(JSONObject video) {
        // For example, an official English trailer scores 40 + 4 + 1 = 45, and an unofficial
        // Spanish teaser scores 30.
        return language(video.optString("iso_639_1")) * 10
                + (video.optString("type").equals("Teaser") ? 0 : 4)
                + (video.optBoolean("official") ? 1 : 0);
    }

    public static String selectTrailer(JSONArray videos) {
        List<String> keys = selectTrailers(videos);
        return keys.isEmpty() ? "" : keys.get(0);
    }
    /**
     * Puts the stored primary trailer first, then valid stored candidates, with no duplicates and
     * at most four in all.
     */
    public static List<String> trailers(JSONObject item) {
        JSONObject info = item == null ? null : item.optJSONObject("info");
        List<String> result = new ArrayList<>();
        String primary = trailer(item);
        if (!primary.isEmpty()) result.add(primary);
        JSONArray candidates = info == null ? null : info.optJSONArray("_trailer_candidates");
        for (int i = 0; candidates != null && i < candidates.length() && result.size() < 4; i++) {
            String key = candidates.optString(i);
            if (key.matches("[a-zA-Z0-9_-]{11}") && !result.contains(key)) result.add(key);
        }
        return result;
    }
    public static String logo(JSONObject item) {
        JSONObject info = item == null ? null : item.optJSONObject("info");
        if (info == null) return "";
        // The first field holding an image.tmdb.org URL of this shape wins, in the listed order.
        for (String name : new String[]{"_title_logo", "title_logo", "clearlogo", "logo"}) {
            String value = info.optString(name).trim();
            if (value.matches("https://image\\.tmdb\\.org/t/p/(?:original|w[0-9]+)/[a-zA-Z0-9_-]+\\.(?:png|svg)"))
                return value.replaceFirst("\\.svg$", ".png");
        }
        return "";
    }
    public static String trailer(JSONObject item) {
        JSONObject info = item == null ? null : item.optJSONObject("info");
        if (info == null) return "";
        // _trailer_youtube is tried before youtube_trailer.
        for (String name : new String[]{"_trailer_youtube", "youtube_trailer"}) {
            String value = youtubeKey(info.optString(name));
            if (!value.isEmpty()) return value;
        }
        return "";
    }
    static String youtubeKey(String value) {
        value = value.trim();
        // A bare 11-character id is returned without URL parsing.
        if (value.matches("[a-zA-Z0-9_-]{11}")) return value;
        try {
            // Bad URI syntax throws IllegalArgumentException, which the catch below turns into "".
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return "";
            String host = uri.getHost();
            String path = uri.getPath();
            // URLs with user info are rejected.
            if (uri.getUserInfo() != null || path == null) return "";
            String id = "";
            // Everything after the slash must itself be the 11-character id, so any extra path
            // fails the final check.
            if ("youtu.be".equals(host) && path.startsWith("/")) id = path.substring(1);
            else if ("youtube.com".equals(host) || "www.youtube.com".equals(host) || "m.youtube.com".equals(host)) {
                if (path.startsWith("/embed/")) id = path.substring(7);
                else if (path.equals("/watch") && uri.getRawQuery() != null)
                    for (String part : uri.getRawQuery().split("&")) if (part.startsWith("v=")) { id = part.substring(2); break; }
            }
            // Any other host or path shape leaves id empty, which fails the pattern and gives "".
            return id.matches("[a-zA-Z0-9_-]{11}") ? id : "";
        } catch (IllegalArgumentException error) { return ""; }
    }
    public static String title(JSONObject item, String localized) {
        JSONObject info = item == null ? null : item.optJSONObject("info");
        String english = info == null ? "" : info.optString("_english_title").trim();
        // Prefers the stored English title and falls back to localized when it is empty or the
        // literal text "null".
        return english.isEmpty() || english.equals("null") ? localized : english;
    }
    private MediaBranding() {}
}
