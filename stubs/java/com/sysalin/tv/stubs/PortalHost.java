// Stand-in for the app's IPTV portals (AuraServices: service-one.example:443, service-two.example:2095,
// service-three.example), written from what AuraApiClient, AuraCatalog, CatalogStream, AuraEpg,
// EpisodeSequence and AuraEngine send and read. Answers are computed from stubs/data/portal.json
// and the request: the account check, the player_api.php actions, and the stream paths
// /live|movie|series/{user}/{pass}/{id}.{ext}, which serve the small real clips of
// stubs/data/media (a live HLS playlist computed around now, an endless MPEG-TS, an MP4).
// An item's "fail" ({"m3u8": 500} or {"*": 403}) makes its stream answer that status, from its
// first request or, with "fail_after": n, once it has served n.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class PortalHost implements HttpHandler {
    /** stubs/data/media/live.ts: 4 s of 160x90 H.264 (a key frame every 2 s) and two AAC tracks (es, en), timestamps from 1 s. */
    private static final int CLIP_SECONDS = 4;
    private static final long PTS_MASK = (1L << 33) - 1;
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(?:\\.([A-Za-z0-9]{1,5})|/(\\d+)\\.ts)");
    /** Data keys that describe the stand-in's item, not fields a portal sends in its lists. */
    private static final List<String> OWN = Arrays.asList("id", "days", "shows", "fail", "fail_after", "seasons", "minutes", "genre", "cast", "plot");

    private final Map<String, Object> data;
    private final byte[] clipTs;
    private final byte[] clipMp4;
    private final Map<Integer, byte[]> movies = new java.util.HashMap<>();
    private final Map<Object, Integer> served = new java.util.IdentityHashMap<>();

    PortalHost() {
        try {
            data = map(Json.parse(Files.readString(StubServer.file("data/portal.json"))));
            clipTs = Files.readAllBytes(StubServer.file("data/media/live.ts"));
            clipMp4 = Files.readAllBytes(StubServer.file("data/media/movie.mp4"));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data not found (run from the project folder or set -Dstubs.dir)", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher stream = STREAM.matcher(path);
        Matcher image = Pattern.compile("/images/(logo|poster|backdrop)/(\\d+)\\.png").matcher(path);
        if (path.equals("/player_api.php")) api(exchange);
        else if (path.equals("/xmltv.php")) xmltv(exchange);
        else if (stream.matches()) stream(exchange, stream);
        else if (image.matches()) image(exchange, image.group(1), Integer.parseInt(image.group(2)));
        else StubServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    // ---- accounts

    private static String host(HttpExchange exchange) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    }

    /** The account with this user on this host; null when the password does not match. */
    private Map<String, Object> account(HttpExchange exchange, String user, String password) {
        for (Object value : list(data.get("accounts"))) {
            Map<String, Object> account = map(value);
            Object hosts = account.get("hosts");
            if (account.get("username").equals(user) && (hosts == null || list(hosts).contains(host(exchange))))
                return account.get("password").equals(password) ? account : null;
        }
        return null;
    }

    private static boolean active(Map<String, Object> account) {
        return "Active".equals(account.get("status"));
    }

    private Map<String, Object> catalog(Map<String, Object> account) {
        return map(map(data.get("catalogs")).get((String) account.get("catalog")));
    }

    private Map<String, Object> login(HttpExchange exchange, Map<String, Object> account) {
        if (account == null) return obj("user_info", obj("auth", 0));
        long now = now();
        // server_info gives the connected port as port or https_port, and a fixed 80 or 443 for
        // the other. Neither is a port the server was set up with, as a portal would report.
        boolean secure = exchange instanceof HttpsExchange;
        String port = String.valueOf(exchange.getLocalAddress().getPort());
        // active_cons stays "0" even while this account has streams open, and stream() never
        // checks max_connections. A portal counts open connections and caps them at that figure.
        return obj("user_info", obj("username", account.get("username"), "password", account.get("password"), "message", "",
                        "auth", 1, "status", account.get("status"),
                        "exp_date", String.valueOf(now + number(account.get("days_left")) * 86400),
                        "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(now - 365 * 86400L),
                        "max_connections", String.valueOf(account.get("max_connections")),
                        "allowed_output_formats", Arrays.asList("m3u8", "ts")),
                "server_info", obj("url", host(exchange), "port", secure ? "80" : port, "https_port", secure ? port : "443",
                        "server_protocol", secure ? "https" : "http", "rtmp_port", "", "timezone", "UTC",
                        "timestamp_now", now, "time_now", date(now)));
    }

    /** xmltv.php: the account's live channels that have an EPG id, with their shows, as XMLTV. */
    private void xmltv(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        Map<String, Object> account = account(exchange, q.get("username"), q.get("password"));
        if (account == null || !active(account)) {
            StubServer.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        List<Map<String, Object>> channels = new ArrayList<>();
        for (Object value : items(catalog(account), "live")) {
            Map<String, Object> item = map(value);
            String id = String.valueOf(item.getOrDefault("epg_channel_id", ""));
            if (!id.isEmpty()) channels.add(obj("id", id, "names", Collections.singletonList(item.get("name")), "shows", item.getOrDefault("shows", new ArrayList<>())));
        }
        StubServer.send(exchange, 200, "application/xml", XmlTvHost.xml(channels, now()));
    }

    // ---- player_api.php

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        Map<String, Object> account = account(exchange, q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        // Portals answer every call of a refused or inactive account with its user_info.
        if (action.isEmpty() || account == null || !active(account)) {
            StubServer.json(exchange, login(exchange, account));
            return;
        }
        Map<String, Object> catalog = catalog(account);
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        Object reply;
        switch (action) {
            case "get_live_categories": reply = categories(catalog, "live"); break;
            case "get_vod_categories": reply = categories(catalog, "movies"); break;
            case "get_series_categories": reply = categories(catalog, "series"); break;
            case "get_live_streams": reply = rows(catalog, "live", q.get("category_id"), base); break;
            case "get_vod_streams": reply = rows(catalog, "movies", q.get("category_id"), base); break;
            case "get_series": reply = rows(catalog, "series", q.get("category_id"), base); break;
            case "get_vod_info": reply = vodInfo(catalog, q.get("vod_id"), base); break;
            case "get_series_info": reply = seriesInfo(catalog, q.get("series_id"), base); break;
            case "get_short_epg": {
                Map<String, Object> channel = find(catalog, "live", q.get("stream_id"));
                long now = now();
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4;
                List<Object> rows = channel == null ? new ArrayList<>() : listings(channel, now, now, false);
                reply = obj("epg_listings", rows.subList(0, Math.min(limit, rows.size())));
                break;
            }
            case "get_simple_data_table": {
                Map<String, Object> channel = find(catalog, "live", q.get("stream_id"));
                long now = now();
                reply = obj("epg_listings", channel == null ? new ArrayList<>() : listings(channel, now - 6 * 3600, now, true));
                break;
            }
            default: reply = new ArrayList<>();
        }
        StubServer.json(exchange, reply);
    }

    private static List<Object> categories(Map<String, Object> catalog, String kind) {
        List<Object> rows = new ArrayList<>();
        for (Object value : list(map(catalog.get("categories")).get(kind))) {
            Map<String, Object> row = new LinkedHashMap<>(map(value));
            row.put("parent_id", 0);
            rows.add(row);
        }
        return rows;
    }

    private static List<Object> items(Map<String, Object> catalog, String kind) {
        return list(catalog.get(kind));
    }

    private static Map<String, Object> find(Map<String, Object> catalog, String kind, String id) {
        for (Object value : items(catalog, kind))
            if (String.valueOf(map(value).get("id")).equals(id)) return map(value);
        return null;
    }

    /** get_live_streams, get_vod_streams and get_series rows, of one category or all. */
    private static List<Object> rows(Map<String, Object> catalog, String kind, String category, String base) {
        List<Object> rows = new ArrayList<>();
        long now = now();
        for (Object value : items(catalog, kind)) {
            Map<String, Object> item = map(value);
            if (category != null && !category.equals(item.get("category_id"))) continue;
            long id = number(item.get("id"));
            Map<String, Object> row = obj("num", rows.size() + 1, "name", item.get("name"));
            if (kind.equals("series")) {
                row.put("series_id", id);
                row.put("cover", base + "/images/poster/" + id + ".png");
                row.put("plot", item.get("plot"));
                row.put("genre", item.get("genre"));
                row.put("last_modified", String.valueOf(added(item, now)));
            } else {
                row.put("stream_type", kind.equals("live") ? "live" : "movie");
                row.put("stream_id", id);
                row.put("stream_icon", base + "/images/" + (kind.equals("live") ? "logo/" : "poster/") + id + ".png");
                row.put("added", String.valueOf(added(item, now)));
                // Live rows always get tv_archive 0, and the data table always gets has_archive 0,
                // so no channel here offers catch-up. Portals set these to 1 for channels they
                // keep an archive of.
                if (kind.equals("movies")) row.put("container_extension", "mp4");
                else row.put("tv_archive", 0);
            }
            for (Map.Entry<String, Object> field : item.entrySet())
                if (!OWN.contains(field.getKey())) row.put(field.getKey(), field.getValue());
            rows.add(row);
        }
        return rows;
    }

    private static long added(Map<String, Object> item, long now) {
        return now - number(item.get("days")) * 86400;
    }

    private static Map<String, Object> details(Map<String, Object> item, String base) {
        long id = number(item.get("id"));
        long minutes = number(item.get("minutes"));
        return obj("name", item.get("name"), "tmdb_id", String.valueOf(item.getOrDefault("tmdb_id", "")),
                "cover_big", base + "/images/poster/" + id + ".png", "movie_image", base + "/images/poster/" + id + ".png",
                "backdrop_path", Collections.singletonList(base + "/images/backdrop/" + id + ".png"),
                "releasedate", item.get("release_date"), "plot", item.get("plot"), "cast", item.get("cast"), "genre", item.get("genre"),
                "rating", item.get("rating"), "youtube_trailer", item.getOrDefault("youtube_trailer", ""), "duration_secs", minutes * 60, "duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60));
    }

    private static Object vodInfo(Map<String, Object> catalog, String id, String base) {
        Map<String, Object> movie = find(catalog, "movies", id);
        if (movie == null) return obj("info", new ArrayList<>(), "movie_data", new ArrayList<>());
        return obj("info", details(movie, base),
                "movie_data", obj("stream_id", movie.get("id"), "name", movie.get("name"), "added", String.valueOf(added(movie, now())),
                        "category_id", movie.get("category_id"), "container_extension", movie.getOrDefault("container_extension", "mp4")));
    }

    private static Object seriesInfo(Map<String, Object> catalog, String id, String base) {
        Map<String, Object> series = find(catalog, "series", id);
        if (series == null) return obj("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        List<Object> titles = list(series.get("seasons"));
        for (int s = 1; s <= titles.size(); s++) {
            List<Object> season = list(titles.get(s - 1));
            seasons.add(obj("season_number", s, "name", "Temporada " + s, "episode_count", season.size(),
                    "cover", base + "/images/poster/" + number(series.get("id")) + ".png"));
            List<Object> rows = new ArrayList<>();
            for (int e = 1; e <= season.size(); e++) {
                long episode = episodeId(series, s, e);
                Map<String, Object> info = obj("movie_image", base + "/images/backdrop/" + episode + ".png",
                        "duration_secs", number(series.get("minutes")) * 60, "duration", details(series, base).get("duration"), "plot", "");
                rows.add(obj("id", String.valueOf(episode), "episode_num", e, "title", season.get(e - 1), "season", s,
                        "container_extension", "mp4", "added", String.valueOf(added(series, now())), "info", info));
            }
            episodes.put(String.valueOf(s), rows);
        }
        Map<String, Object> info = details(series, base);
        info.put("category_id", series.get("category_id"));
        return obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    /** Episode ids follow from the series id, season and number: 3001 S2E1 is 3001201. */
    private static long episodeId(Map<String, Object> series, int season, int episode) {
        return number(series.get("id")) * 1000 + season * 100L + episode;
    }

    /**
     * A channel's programmes: its "shows" in turn, one an hour from midnight UTC, title and
     * description Base64-encoded as portals send them. The short EPG starts at the programme on
     * now; the data table starts six hours back and runs a day ahead.
     */
    private static List<Object> listings(Map<String, Object> channel, long from, long now, boolean table) {
        List<Object> rows = new ArrayList<>();
        List<Object> shows = list(channel.getOrDefault("shows", new ArrayList<>()));
        if (shows.isEmpty()) return rows;
        Base64.Encoder b64 = Base64.getEncoder();
        // Programmes are made up from the shows list, an hour each and aligned to UTC hours,
        // rather than read from guide data with real times and lengths.
        for (long hour = from / 3600; hour < (now + 24 * 3600) / 3600; hour++) {
            String[] show = ((String) shows.get((int) (hour % shows.size()))).split("\\|", 2);
            long start = hour * 3600, stop = start + 3600;
            Map<String, Object> row = obj("id", String.valueOf(hour), "epg_id", String.valueOf(channel.get("id")),
                    "title", b64.encodeToString(show[0].getBytes(StandardCharsets.UTF_8)), "lang", "es",
                    "start", date(start), "end", date(stop),
                    "description", b64.encodeToString((show.length > 1 ? show[1] : "").getBytes(StandardCharsets.UTF_8)),
                    "channel_id", channel.get("epg_channel_id"),
                    "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop));
            if (table) {
                row.put("now_playing", start <= now && now < stop ? 1 : 0);
                row.put("has_archive", 0);
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- streams

    private void stream(HttpExchange exchange, Matcher m) throws IOException {
        Map<String, Object> account = account(exchange, m.group(2), m.group(3));
        if (account == null || !active(account)) {
            StubServer.send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> catalog = catalog(account);
        String kind = m.group(1), id = m.group(4), ext = m.group(5) == null ? "ts" : m.group(5);
        Map<String, Object> item = null;
        if (kind.equals("live")) item = find(catalog, "live", id);
        else if (kind.equals("movie")) item = find(catalog, "movies", id);
        else for (Object value : items(catalog, "series")) {
            List<Object> seasons = list(map(value).get("seasons"));
            for (int s = 1; s <= seasons.size(); s++)
                for (int e = 1; e <= list(seasons.get(s - 1)).size(); e++)
                    if (String.valueOf(episodeId(map(value), s, e)).equals(id)) item = map(value);
        }
        if (item == null || kind.equals("live") && !ext.equals("m3u8") && !ext.equals("ts")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> fail = item.containsKey("fail") ? map(item.get("fail")) : Collections.emptyMap();
        Object status = fail.containsKey(ext) ? fail.get(ext) : fail.get("*");
        if (status != null && m.group(6) == null && opened(item) > number(item.getOrDefault("fail_after", 0))) {
            StubServer.send(exchange, (int) number(status), "text/plain", new byte[0]);
            return;
        }
        // Every movie and episode plays the same MP4 clip, repeated to the catalog length when
        // minutes is given. Every live channel plays the same TS clip. From item to item only the
        // id, the timestamps and the playlist segment names differ.
        if (!kind.equals("live")) StubServer.file(exchange, "video/mp4", kind.equals("movie") && item.containsKey("minutes") ? movie((int) number(item.get("minutes"))) : clipMp4);
        else if (m.group(6) != null) StubServer.send(exchange, 200, "video/mp2t", shifted(Long.parseLong(m.group(6)), null));
        else if (ext.equals("m3u8")) StubServer.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(id).getBytes(StandardCharsets.UTF_8));
        else endless(exchange);
    }

    /** How many times this item's stream (not its segments) was asked for, this time included. */
    private synchronized int opened(Map<String, Object> item) {
        return served.merge(item, 1, Integer::sum);
    }

    /** A movie as long as its catalog minutes: the 4 s clip listed over and over (RepeatedClip). */
    private synchronized byte[] movie(int minutes) {
        return movies.computeIfAbsent(minutes, m -> RepeatedClip.of(clipMp4, m * 60 / 4));
    }

    /** A live playlist: the last six segments up to now, numbered by the clock. */
    private static String playlist(String id) {
        long last = now() / CLIP_SECONDS;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + CLIP_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + (last - 5) + "\n");
        for (long segment = last - 5; segment <= last; segment++)
            out.append("#EXTINF:").append(CLIP_SECONDS).append(".0,\n").append(id).append('/').append(segment).append(".ts\n");
        return out.toString();
    }

    /** A live MPEG-TS: the clip again and again with running timestamps, for at most an hour. */
    private void endless(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        int[] counters = new int[8192];
        long first = now() / CLIP_SECONDS;
        try (OutputStream out = exchange.getResponseBody()) {
            for (long segment = first; segment < first + 3600 / CLIP_SECONDS; segment++)
                out.write(shifted(segment, counters));
        }
    }

    /**
     * The clip as segment n of the live stream: its PTS, DTS and PCR moved by n clip lengths
     * (33-bit, as MPEG-TS wraps them), and with counters, its continuity counters carried on.
     */
    private byte[] shifted(long segment, int[] counters) {
        byte[] ts = clipTs.clone();
        long offset = segment * CLIP_SECONDS * 90000L;
        for (int p = 0; p + 188 <= ts.length; p += 188) {
            int pid = (ts[p + 1] & 0x1F) << 8 | ts[p + 2] & 0xFF;
            int control = ts[p + 3] >> 4 & 3;
            if (counters != null && (control & 1) != 0) ts[p + 3] = (byte) (ts[p + 3] & 0xF0 | counters[pid]++ & 15);
            int payload = p + 4;
            if ((control & 2) != 0) {
                int length = ts[p + 4] & 0xFF;
                if (length > 0 && (ts[p + 5] & 0x10) != 0) {
                    int q = p + 6;
                    long pcr = ((long) (ts[q] & 0xFF) << 25 | (ts[q + 1] & 0xFF) << 17 | (ts[q + 2] & 0xFF) << 9 | (ts[q + 3] & 0xFF) << 1 | (ts[q + 4] & 0xFF) >> 7) + offset & PTS_MASK;
                    ts[q] = (byte) (pcr >> 25); ts[q + 1] = (byte) (pcr >> 17); ts[q + 2] = (byte) (pcr >> 9); ts[q + 3] = (byte) (pcr >> 1);
                    ts[q + 4] = (byte) ((pcr & 1) << 7 | ts[q + 4] & 0x7F);
                }
                payload += 1 + length;
            }
            boolean start = (ts[p + 1] & 0x40) != 0;
            if (start && (control & 1) != 0 && payload + 19 <= p + 188 && ts[payload] == 0 && ts[payload + 1] == 0 && ts[payload + 2] == 1) {
                int flags = ts[payload + 7] >> 6 & 3;
                if ((flags & 2) != 0) timestamp(ts, payload + 9, offset);
                if (flags == 3) timestamp(ts, payload + 14, offset);
            }
        }
        return ts;
    }

    private static void timestamp(byte[] b, int p, long offset) {
        long v = ((long) (b[p] & 0x0E) << 29 | (b[p + 1] & 0xFF) << 22 | (b[p + 2] & 0xFE) << 14 | (b[p + 3] & 0xFF) << 7 | (b[p + 4] & 0xFE) >> 1) + offset & PTS_MASK;
        b[p] = (byte) (b[p] & 0xF0 | v >> 29 & 0x0E | 1);
        b[p + 1] = (byte) (v >> 22);
        b[p + 2] = (byte) (v >> 14 & 0xFE | 1);
        b[p + 3] = (byte) (v >> 7);
        b[p + 4] = (byte) (v << 1 & 0xFE | 1);
    }

    /** Plain placeholder art: one solid colour per item, logo 128x128, poster 120x180, backdrop 320x180. */
    private static void image(HttpExchange exchange, String kind, int id) throws IOException {
        int width = kind.equals("backdrop") ? 320 : kind.equals("logo") ? 128 : 120;
        int height = kind.equals("logo") ? 128 : 180;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.61803f) % 1f, 0.55f, 0.8f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StubServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    // ---- small helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
