// Stand-in for the XMLTV guide files the app downloads (ExternalEpgExtraRows, ExternalEpg.source):
// epgshare01.online (/epgshare01/epg_ripper_<CODE>.xml.gz), raw.githubusercontent.com (EPGTalk's
// /…/FreeTV_guide.xml.gz, US_local_guide.xml.gz) and iptv-epg.org (/files/epg-<cc>.xml.gz). Each file
// is named by its last path segment in stubs/data/xmltv.json; its programmes are the channel's
// "shows" in turn, one an hour from six hours back to a day ahead of now, gzip-compressed. The
// portals' xmltv.php (PortalHost) writes its channels with xml() too.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

final class XmlTvHost implements HttpHandler {
    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.xml\\.gz$", "");
        Map<String, Object> guides = (Map<String, Object>) Json.parse(Files.readString(StubServer.file("data/xmltv.json")));
        if (!path.endsWith(".xml.gz") || !guides.containsKey(name)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        List<Map<String, Object>> channels = new ArrayList<>();
        for (Object channel : (List<Object>) guides.get(name)) channels.add((Map<String, Object>) channel);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(xml(channels, System.currentTimeMillis() / 1000));
        }
        StubServer.send(exchange, 200, "application/gzip", out.toByteArray());
    }

    /** An XMLTV document of these channels ({"id", "names", "shows": ["title|description"]}) around [now]. */
    @SuppressWarnings("unchecked")
    static byte[] xml(List<Map<String, Object>> channels, long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (Map<String, Object> channel : channels) {
            xml.append("<channel id=\"").append(escape(channel.get("id"))).append("\">");
            for (Object name : (List<Object>) channel.get("names")) xml.append("<display-name>").append(escape(name)).append("</display-name>");
            xml.append("</channel>\n");
        }
        for (Map<String, Object> channel : channels) {
            List<Object> shows = (List<Object>) channel.get("shows");
            if (shows.isEmpty()) continue;
            for (long hour = now / 3600 - 6; hour < now / 3600 + 24; hour++) {
                String[] show = String.valueOf(shows.get((int) (hour % shows.size()))).split("\\|", 2);
                xml.append("<programme channel=\"").append(escape(channel.get("id")))
                        .append("\" start=\"").append(format.format(new Date(hour * 3600_000L)))
                        .append("\" stop=\"").append(format.format(new Date((hour + 1) * 3600_000L))).append("\">")
                        .append("<title>").append(escape(show[0])).append("</title>")
                        .append("<desc>").append(escape(show.length > 1 ? show[1] : "")).append("</desc></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
