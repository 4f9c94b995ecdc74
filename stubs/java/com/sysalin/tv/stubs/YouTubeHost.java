// Stand-in for www.youtube.com, written from what the app's trailer extractor
// (trailer/InAppYouTubeExtractor) sends: the watch page (/watch?v=), the player endpoint
// (POST /youtubei/v1/player), the stream URLs its answers list (/videoplayback) and HLS manifests.
// Answers are computed from stubs/data/youtube.json and the request: the page issues a visitor id
// that names the video it was read for, the player answer depends on the client asking and on the
// video's data (streams, signIn, rateLimit, failClient), and every stream is a small real file of
// stubs/data/media (clip.mp4: 4 s of 160x90 H.264; audio.m4a: 4 s of AAC; clip.ts: 2 s segments).
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class YouTubeHost implements HttpHandler {
    private static final String BASE = "https://www.youtube.com";
    private static final Pattern HLS = Pattern.compile("/api/manifest/hls_(variant|playlist)/id/([\\w-]{11})/file/index\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/api/hls/([\\w-]{11})/(\\d+)\\.ts");

    private final Map<String, Object> data;
    private final Map<String, Object> videos;
    private final byte[] video;
    private final byte[] audio;
    private final byte[] segment;
    private final AtomicLong visitors = new AtomicLong();

    @SuppressWarnings("unchecked")
    YouTubeHost() {
        try {
            data = (Map<String, Object>) Json.parse(Files.readString(StubServer.file("data/youtube.json")));
            video = Files.readAllBytes(StubServer.file("data/media/clip.mp4"));
            audio = Files.readAllBytes(StubServer.file("data/media/audio.m4a"));
            segment = Files.readAllBytes(StubServer.file("data/media/clip.ts"));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data not found (run from the project folder or set -Dstubs.dir)", e);
        }
        videos = (Map<String, Object>) data.get("videos");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        Matcher hls = HLS.matcher(path);
        Matcher segmentPath = SEGMENT.matcher(path);
        if (path.equals("/watch")) watch(exchange, q.getOrDefault("v", ""));
        else if (path.equals("/youtubei/v1/player") && exchange.getRequestMethod().equals("POST")) player(exchange, q);
        else if (path.equals("/videoplayback")) playback(exchange, q);
        else if (hls.matches()) manifest(exchange, hls.group(1), hls.group(2));
        else if (segmentPath.matches() && videos.containsKey(segmentPath.group(1))) StubServer.file(exchange, "video/mp2t", segment);
        else StubServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> video(String id) {
        return (Map<String, Object>) videos.get(id);
    }

    private static boolean rateLimited(Map<String, Object> video) {
        return video != null && Boolean.TRUE.equals(video.get("rateLimit"));
    }

    private static void tooMany(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Retry-After", "60");
        StubServer.send(exchange, 429, "text/html; charset=utf-8", "<title>Too Many Requests</title>".getBytes(StandardCharsets.UTF_8));
    }

    // ---- watch page: its config carries the API key and a visitor id naming this video

    private void watch(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> video = video(id);
        if (rateLimited(video)) { tooMany(exchange); return; }
        // YouTube's VISITOR_DATA is an opaque token. Here it is readable base64 of "visitor", the
        // video id and a counter, so issuedFor can tell which video the page was read for.
        String visitor = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("visitor:" + id + ":" + visitors.incrementAndGet()).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("INNERTUBE_API_KEY", data.get("apiKey"));
        config.put("VISITOR_DATA", visitor);
        config.put("INNERTUBE_CONTEXT_CLIENT_NAME", 1);
        String title = video == null ? "YouTube" : video.get("title") + " - YouTube";
        // The page holds only a ytcfg.set call with three keys. YouTube's watch page carries far
        // more config and the player response itself.
        String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><script>ytcfg.set("
                + Json.write(config) + ");</script></body></html>";
        StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The video a visitor id was issued for, or "" for none or an unknown form. */
    private static String issuedFor(String visitor) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(visitor), StandardCharsets.UTF_8).split(":");
            return parts.length == 3 && parts[0].equals("visitor") ? parts[1] : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---- player endpoint

    @SuppressWarnings("unchecked")
    private void player(HttpExchange exchange, Map<String, String> q) throws IOException {
        if (q.containsKey("key") && !q.get("key").equals(data.get("apiKey"))) {
            StubServer.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"API key not valid.\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> body = (Map<String, Object>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> client = (Map<String, Object>) ((Map<String, Object>) body.get("context")).get("client");
        String id = String.valueOf(body.get("videoId"));
        String clientName = String.valueOf(client.get("clientName"));
        String visitor = String.valueOf(client.getOrDefault("visitorData", exchange.getRequestHeaders().getFirst("X-Goog-Visitor-Id")));
        Map<String, Object> video = video(id);
        if (rateLimited(video)) { tooMany(exchange); return; }
        if (video != null && clientName.equals(video.get("failClient"))) {
            StubServer.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Precondition check failed.\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        Object signIn = video == null ? null : video.get("signIn");
        if (video == null) {
            answer.put("playabilityStatus", status("ERROR", "This video is unavailable"));
        } else if ("always".equals(signIn) || "stale".equals(signIn) && !issuedFor(visitor).equals(id)) {
            answer.put("playabilityStatus", status("LOGIN_REQUIRED", "Sign in to confirm you\u2019re not a bot"));
        } else {
            answer.put("playabilityStatus", status("OK", null));
            answer.put("streamingData", streaming(id, (List<Object>) video.getOrDefault("streams", new ArrayList<>()), clientName));
            answer.put("videoDetails", Map.of("videoId", id, "title", video.get("title"), "lengthSeconds", String.valueOf(seconds(video))));
        }
        StubServer.json(exchange, answer);
    }

    private static Map<String, Object> status(String status, String reason) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("status", status);
        if (reason != null) value.put("reason", reason);
        return value;
    }

    private static long seconds(Map<String, Object> video) {
        Object value = video.get("seconds");
        return value instanceof Number ? ((Number) value).longValue() : 4;
    }

    /** ANDROID_VR answers carry direct stream URLs; IOS answers the HLS manifest. */
    private Map<String, Object> streaming(String id, List<Object> streams, String clientName) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("expiresInSeconds", "21540");
        if (clientName.equals("IOS")) {
            if (streams.contains("hls")) value.put("hlsManifestUrl", BASE + "/api/manifest/hls_variant/id/" + id + "/file/index.m3u8");
            return value;
        }
        String codecs = "avc1.42C01E";
        if (streams.contains("progressive"))
            value.put("formats", List.of(format(id, 18, "video/mp4; codecs=\"" + codecs + "\"", video.length, true)));
        if (streams.contains("adaptive"))
            value.put("adaptiveFormats", List.of(
                    format(id, 160, "video/mp4; codecs=\"" + codecs + "\"", video.length, true),
                    format(id, 139, "audio/mp4; codecs=\"mp4a.40.2\"", audio.length, false)));
        return value;
    }

    private Map<String, Object> format(String id, int itag, String mime, int length, boolean isVideo) {
        Map<String, Object> format = new LinkedHashMap<>();
        format.put("itag", itag);
        format.put("url", BASE + "/videoplayback?id=" + id + "&itag=" + itag + "&source=youtube&clen=" + length
                + "&mime=" + mime.substring(0, mime.indexOf(';')).replace("/", "%2F"));
        format.put("mimeType", mime);
        format.put("contentLength", String.valueOf(length));
        if (isVideo) {
            format.put("width", 160);
            format.put("height", 90);
            format.put("fps", 10);
            format.put("bitrate", length * 8 / 4);
        } else {
            format.put("bitrate", length * 8 / 4);
            format.put("audioSampleRate", "22050");
            format.put("audioTrack", Map.of("displayName", "English original", "id", "en.4", "audioIsDefault", true));
        }
        return format;
    }

    private void playback(HttpExchange exchange, Map<String, String> q) throws IOException {
        if (!videos.containsKey(q.getOrDefault("id", ""))) { StubServer.send(exchange, 403, "text/plain", new byte[0]); return; }
        switch (q.getOrDefault("itag", "")) {
            case "18": case "160": StubServer.file(exchange, "video/mp4", video); break;
            case "139": StubServer.file(exchange, "audio/mp4", audio); break;
            default: StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- HLS: a variant list naming one playlist of 2 s segments for the video's length

    private void manifest(HttpExchange exchange, String kind, String id) throws IOException {
        Map<String, Object> video = video(id);
        if (video == null) { StubServer.send(exchange, 404, "text/plain", new byte[0]); return; }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        if (kind.equals("variant")) {
            // Bandwidth assumes the 2-second segment is sent twice a second's worth over 4
            // seconds: clip.ts bytes times 4 bits per byte-pair. It is not measured from the file.
            m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(segment.length * 4).append(",CODECS=\"avc1.42C01E\",RESOLUTION=160x90,FRAME-RATE=10\n")
                    .append(BASE).append("/api/manifest/hls_playlist/id/").append(id).append("/file/index.m3u8\n");
        } else {
            m3u8.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            // Every segment is the same clip with timestamps from 0, so each one starts a discontinuity.
            for (long n = 0; n < (seconds(video) + 1) / 2; n++) {
                if (n > 0) m3u8.append("#EXT-X-DISCONTINUITY\n");
                m3u8.append("#EXTINF:2.000,\n").append(BASE).append("/api/hls/").append(id).append('/').append(n).append(".ts\n");
            }
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        StubServer.send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }
}
