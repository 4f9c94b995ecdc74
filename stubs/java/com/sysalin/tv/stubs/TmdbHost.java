// Stand-in for the app's TMDB metadata worker (aura-metadata.example, TmdbMetadata.BaseUrl),
// written from its callers: GET /discovery?route=<TMDB v3 path with its query>&language=<lang>
// answers the TMDB body of that path. Routes: trending, discover (genre, year, language, rating,
// vote count, runtime, release date from, sort, page), genre lists, search (person, movie, tv),
// person combined credits, title details (with credits, images, videos, alternative titles and
// translations appended, or each alone), recommendations. Every answer is computed from the
// titles and people of stubs/data/tmdb.json (ids shared with stubs/data/portal.json); release
// dates given as release_in_days are counted from today. Also image.tmdb.org: any
// /t/p/<size>/<file>.jpg|png is a generated picture in a colour of the file name (p = poster,
// b = backdrop, f = face; l, and the logo service's movie-/series-logo files, = title logo).
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TmdbHost implements HttpHandler {
    /**
     * TMDB list pages hold 20 results each, while this host pages by 8, so page, total_pages and
     * each page's slice differ from the real service for the same list.
     */
    private static final int PAGE = 8;
    private static final Pattern IMAGE = Pattern.compile("/t/p/(w(\\d+)|original)/(.)[^/]*\\.(jpg|png)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/t/p/")) { image(exchange, path); return; }
        Map<String, String> q = StubServer.query(exchange);
        if (!path.equals("/discovery") || !q.containsKey("route")) { StubServer.send(exchange, 404, "text/plain", new byte[0]); return; }
        String route = q.get("route");
        int mark = route.indexOf('?');
        Map<String, String> params = new LinkedHashMap<>();
        if (mark >= 0) for (String pair : route.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(StubServer.file("data/tmdb.json")));
        Object body = answer(data, mark < 0 ? route : route.substring(0, mark), params, q.getOrDefault("language", ""));
        // Unlike TMDB, whose 404 body also carries success false and a status_code, this body
        // holds only the status_message.
        if (body == null) StubServer.send(exchange, 404, "application/json", "{\"status_message\":\"The resource you requested could not be found.\"}".getBytes(StandardCharsets.UTF_8));
        else StubServer.json(exchange, body);
    }

    private static Object answer(Map<String, Object> data, String path, Map<String, String> p, String language) {
        String[] part = path.split("/", -1);
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        if (part.length == 3 && part[0].equals("trending") && part[2].matches("day|week")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String kind : new String[] {"movie", "tv"})
                if (part[1].equals("all") || part[1].equals(kind)) for (Map<String, Object> t : titles(data, kind)) if (released(t)) rows.add(row(t, kind, language));
            // Today's list by popularity, the week's by votes.
            rows.sort(Comparator.comparingDouble((Map<String, Object> r) -> num(r, part[2].equals("day") ? "popularity" : "vote_count")).reversed());
            return page(rows, page);
        }
        if (part.length == 2 && part[0].equals("discover") && kind(part[1])) return discover(data, part[1], p, page, language);
        if (part.length == 3 && part[0].equals("genre") && kind(part[1]) && part[2].equals("list")) {
            List<Object> genres = new ArrayList<>();
            for (Object g : (List<?>) ((Map<?, ?>) data.get("genres")).get(part[1])) genres.add(obj("id", ((List<?>) g).get(0), "name", ((List<?>) g).get(1)));
            return obj("genres", genres);
        }
        if (part.length == 2 && part[0].equals("search")) {
            String query = fold(p.getOrDefault("query", ""));
            List<Map<String, Object>> rows = new ArrayList<>();
            if (part[1].equals("person")) {
                for (Map<String, Object> person : people(data)) if (!query.isEmpty() && fold((String) person.get("name")).contains(query)) {
                    List<Map<String, Object>> known = credits(data, person, language);
                    rows.add(obj("id", person.get("id"), "name", person.get("name"), "adult", false, "popularity", person.get("popularity"),
                            "known_for_department", person.getOrDefault("known_for_department", "Acting"), "profile_path", "/f" + person.get("id") + ".jpg",
                            "known_for", known.subList(0, Math.min(3, known.size()))));
                }
            } else if (kind(part[1])) {
                for (Map<String, Object> t : titles(data, part[1])) {
                    Map<String, Object> r = row(t, part[1], language);
                    if (!query.isEmpty() && (fold(title(r, part[1], false)).contains(query) || fold(title(r, part[1], true)).contains(query))) rows.add(r);
                }
            } else return null;
            return page(rows, page);
        }
        if (part.length == 3 && part[0].equals("person") && part[2].equals("combined_credits")) {
            for (Map<String, Object> person : people(data)) if (String.valueOf(person.get("id")).equals(part[1]))
                return obj("id", person.get("id"), "cast", credits(data, person, language), "crew", List.of());
            return null;
        }
        if (part.length >= 2 && kind(part[0])) {
            Map<String, Object> t = find(data, part[0], part[1]);
            if (t == null) return null;
            if (part.length == 3 && part[2].equals("recommendations")) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object id : (List<?>) t.get("recommendations")) { Map<String, Object> other = find(data, part[0], String.valueOf(id)); if (other != null) rows.add(row(other, part[0], language)); }
                return page(rows, page);
            }
            if (part.length == 3) return part[2].matches("videos|images|credits") ? extra(data, t, part[0], part[2]) : null;
            if (part.length != 2) return null;
            Map<String, Object> details = row(t, part[0], language);
            details.remove("genre_ids");
            List<Object> genres = new ArrayList<>();
            for (Object g : (List<?>) ((Map<?, ?>) data.get("genres")).get(part[0]))
                if (((List<?>) t.get("genre_ids")).contains(((List<?>) g).get(0))) genres.add(obj("id", ((List<?>) g).get(0), "name", ((List<?>) g).get(1)));
            details.put("genres", genres);
            details.put(part[0].equals("tv") ? "episode_run_time" : "runtime", part[0].equals("tv") ? List.of(t.get("runtime")) : t.get("runtime"));
            List<Object> countries = new ArrayList<>();
            // Each production country's name is its ISO code repeated, where TMDB gives the
            // country's full English name.
            for (Object c : (List<?>) t.get("origin_country")) countries.add(obj("iso_3166_1", c, "name", c));
            details.put("production_countries", countries);
            for (String more : p.getOrDefault("append_to_response", "").split(",")) {
                if (more.matches("videos|images|credits")) details.put(more, extra(data, t, part[0], more));
                // Alternative titles here are one US entry holding the original title, whatever
                // other titles TMDB would list.
                if (more.equals("alternative_titles")) details.put(more, obj(part[0].equals("tv") ? "results" : "titles", List.of(obj("iso_3166_1", "US", "title", t.get(part[0].equals("tv") ? "original_name" : "original_title")))));
                // Translations are only es, with the stored title, and en, with the original
                // title, and each entry lacks TMDB's iso_3166_1, name and english_name fields.
                if (more.equals("translations")) details.put(more, obj("translations", List.of(
                        obj("iso_639_1", "es", "data", obj(part[0].equals("tv") ? "name" : "title", t.get(part[0].equals("tv") ? "name" : "title"))),
                        obj("iso_639_1", "en", "data", obj(part[0].equals("tv") ? "name" : "title", t.get(part[0].equals("tv") ? "original_name" : "original_title"))))));
            }
            return details;
        }
        return null;
    }

    private static Object discover(Map<String, Object> data, String kind, Map<String, String> p, int page, String language) {
        String dateKey = kind.equals("tv") ? "first_air_date" : "release_date";
        List<Predicate<Map<String, Object>>> tests = new ArrayList<>();
        if (p.containsKey("with_genres")) for (String g : p.get("with_genres").split(","))
            tests.add(r -> ((List<?>) r.get("genre_ids")).contains(Long.parseLong(g)));
        String year = p.getOrDefault("primary_release_year", p.get("first_air_date_year"));
        if (year != null) tests.add(r -> String.valueOf(r.get(dateKey)).startsWith(year + "-"));
        if (p.containsKey("with_original_language")) tests.add(r -> p.get("with_original_language").equals(r.get("original_language")));
        if (p.containsKey("vote_average.gte")) tests.add(r -> num(r, "vote_average") >= Double.parseDouble(p.get("vote_average.gte")));
        if (p.containsKey("vote_count.gte")) tests.add(r -> num(r, "vote_count") >= Double.parseDouble(p.get("vote_count.gte")));
        if (p.containsKey("with_runtime.gte")) tests.add(r -> num(r, "_runtime") >= Double.parseDouble(p.get("with_runtime.gte")));
        if (p.containsKey("with_runtime.lte")) tests.add(r -> num(r, "_runtime") <= Double.parseDouble(p.get("with_runtime.lte")));
        String from = p.getOrDefault("primary_release_date.gte", p.get("first_air_date.gte"));
        if (from != null) tests.add(r -> String.valueOf(r.get(dateKey)).compareTo(from) >= 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : titles(data, kind)) {
            Map<String, Object> r = row(t, kind, language);
            r.put("_runtime", t.get("runtime"));
            if (tests.stream().allMatch(test -> test.test(r))) rows.add(r);
        }
        String[] sort = p.getOrDefault("sort_by", "popularity.desc").split("\\.");
        Comparator<Map<String, Object>> order = sort[0].endsWith("date")
                ? Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get(dateKey)))
                : Comparator.comparingDouble((Map<String, Object> r) -> num(r, sort[0]));
        rows.sort(sort.length > 1 && sort[1].equals("desc") ? order.reversed() : order);
        for (Map<String, Object> r : rows) r.remove("_runtime");
        return page(rows, page);
    }

    /** The part of a title's details a route names on its own, or appends. */
    private static Object extra(Map<String, Object> data, Map<String, Object> t, String kind, String what) {
        List<Object> out = new ArrayList<>();
        if (what.equals("videos")) {
            for (Object key : (List<?>) t.get("videos"))
                out.add(obj("iso_639_1", "en", "site", "YouTube", "type", "Trailer", "official", true, "key", key, "name", "Official Trailer"));
            return obj("id", t.get("id"), "results", out);
        }
        if (what.equals("credits")) {
            for (Object id : (List<?>) t.get("cast")) for (Map<String, Object> person : people(data)) if (person.get("id").equals(id))
                out.add(obj("id", id, "name", person.get("name"), "character", "", "profile_path", "/f" + id + ".jpg"));
            return obj("id", t.get("id"), "cast", out);
        }
        return obj("id", t.get("id"),
                "logos", List.of(obj("file_path", "/l" + kind + t.get("id") + ".png", "width", 500, "height", 150, "iso_639_1", "en", "vote_average", 5.3)),
                "posters", List.of(obj("file_path", "/p" + kind + t.get("id") + ".jpg")),
                "backdrops", List.of(obj("file_path", "/b" + kind + t.get("id") + ".jpg")));
    }

    /** A person's titles as TMDB's combined credits, most popular first. */
    private static List<Map<String, Object>> credits(Map<String, Object> data, Map<String, Object> person, String language) {
        List<Map<String, Object>> cast = new ArrayList<>();
        for (String kind : new String[] {"movie", "tv"}) for (Map<String, Object> t : titles(data, kind))
            if (((List<?>) t.get("cast")).contains(person.get("id"))) { Map<String, Object> r = row(t, kind, language); r.put("character", ""); cast.add(r); }
        cast.sort(Comparator.comparingDouble((Map<String, Object> r) -> num(r, "popularity")).reversed());
        return cast;
    }

    /** A title as TMDB lists it in results; with en-US the original title stands for an English one. */
    private static Map<String, Object> row(Map<String, Object> t, String kind, String language) {
        boolean tv = kind.equals("tv");
        String original = (String) t.get(tv ? "original_name" : "original_title");
        boolean english = language.startsWith("en") && "en".equals(t.get("original_language"));
        Object days = t.get("release_in_days");
        String date = days == null ? (String) t.get(tv ? "first_air_date" : "release_date") : LocalDate.now().plusDays(((Number) days).longValue()).toString();
        return obj("adult", false, "id", t.get("id"), "media_type", kind,
                tv ? "name" : "title", english ? original : t.get(tv ? "name" : "title"), tv ? "original_name" : "original_title", original,
                "original_language", t.get("original_language"), "overview", t.get("overview"), "genre_ids", t.get("genre_ids"),
                tv ? "first_air_date" : "release_date", date, "origin_country", t.get("origin_country"),
                "poster_path", "/p" + kind + t.get("id") + ".jpg", "backdrop_path", "/b" + kind + t.get("id") + ".jpg",
                "vote_average", t.get("vote_average"), "vote_count", t.get("vote_count"), "popularity", t.get("popularity"));
    }

    private static Map<String, Object> page(List<Map<String, Object>> rows, int page) {
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        return obj("page", page, "results", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE))),
                "total_pages", Math.max(1, (rows.size() + PAGE - 1) / PAGE), "total_results", rows.size());
    }

    private static boolean released(Map<String, Object> t) {
        return !t.containsKey("release_in_days");
    }

    private static boolean kind(String kind) {
        return kind.equals("movie") || kind.equals("tv");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> titles(Map<String, Object> data, String kind) {
        return (List<Map<String, Object>>) data.get(kind);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> people(Map<String, Object> data) {
        return (List<Map<String, Object>>) data.get("people");
    }

    private static Map<String, Object> find(Map<String, Object> data, String kind, String id) {
        for (Map<String, Object> t : titles(data, kind)) if (String.valueOf(t.get("id")).equals(id)) return t;
        return null;
    }

    private static String title(Map<String, Object> row, String kind, boolean original) {
        return String.valueOf(row.get((original ? "original_" : "") + (kind.equals("tv") ? "name" : "title")));
    }

    private static double num(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** image.tmdb.org: a plain picture of the kind and size asked, in a colour of the file name. */
    private static void image(HttpExchange exchange, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) { StubServer.send(exchange, 404, "text/plain", new byte[0]); return; }
        // Widths above 500 and original all give a 500-pixel picture here, while image.tmdb.org
        // returns the size asked for. For w780, for example, width is 500, and a poster is 750
        // high.
        int width = Math.min(500, m.group(2) == null ? 500 : Integer.parseInt(m.group(2)));
        char kind = m.group(3).charAt(0);
        int height = Math.max(1, (int) (width * (kind == 'b' ? 0.5625 : "lms".indexOf(kind) >= 0 ? 0.3 : 1.5)));
        boolean png = m.group(4).equals("png");
        BufferedImage picture = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.substring(path.lastIndexOf('/')).hashCode() & 0xFFFF) / 65536f, 0.55f, 0.8f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            picture.setRGB(x, y, "lms".indexOf(kind) >= 0 && (y < height / 4 || y > height * 3 / 4) ? 0 : (y < height / 8 ? rgb & 0xFF7F7F7F : rgb));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, png ? "png" : "jpg", out);
        StubServer.send(exchange, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
