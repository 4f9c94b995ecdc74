// Stand-in for the app's logo service (logo-service.example), written from its callers:
// SeriesArtwork asks /movie-logo and /series-logo?id=&query=&year= and reads {"logo": url};
// ChannelArt.catalog reads /channel-logos, an object of EPG id → logo URL, here every
// epg_channel_id of stubs/data/portal.json. The logos themselves (/channel/<epg id>.png) are
// generated: a light plate in a colour of the id, with a darker band.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class LogoServiceHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        if (path.equals("/movie-logo") || path.equals("/series-logo")) {
            String title = q.getOrDefault("query", "").trim();
            Map<String, Object> reply = new LinkedHashMap<>();
            // A title logo for any title asked by name, named after the kind, id, title and year.
            reply.put("logo", title.isEmpty() ? "" : "https://image.tmdb.org/t/p/w500/" + path.substring(1) + "-"
                    + q.getOrDefault("id", "") + "-" + URLEncoder.encode(title + " " + q.getOrDefault("year", ""), StandardCharsets.UTF_8).replace("+", "_") + ".png");
            StubServer.json(exchange, reply);
        } else if (path.equals("/channel-logos")) {
            StubServer.json(exchange, catalog("https://" + exchange.getRequestHeaders().getFirst("Host")));
        } else if (path.startsWith("/channel/") && path.endsWith(".png")) {
            StubServer.send(exchange, 200, "image/png", plate(path.substring(9, path.length() - 4)));
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> catalog(String base) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(StubServer.file("data/portal.json")));
        Map<String, Object> logos = new LinkedHashMap<>();
        for (Object catalog : ((Map<String, Object>) data.get("catalogs")).values())
            for (Object item : (List<Object>) ((Map<String, Object>) catalog).get("live")) {
                Object epg = ((Map<String, Object>) item).get("epg_channel_id");
                if (epg != null && !String.valueOf(epg).isEmpty()) logos.put(String.valueOf(epg), base + "/channel/" + epg + ".png");
            }
        return logos;
    }

    private static byte[] plate(String id) throws IOException {
        BufferedImage image = new BufferedImage(256, 144, BufferedImage.TYPE_INT_ARGB);
        float hue = (id.hashCode() & 0xFFFF) / 65536f;
        int light = Color.HSBtoRGB(hue, 0.25f, 1f), dark = Color.HSBtoRGB(hue, 0.7f, 0.6f);
        for (int y = 0; y < 144; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, y > 56 && y < 88 ? dark : light);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
