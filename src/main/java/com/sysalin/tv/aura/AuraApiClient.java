/*
 * Talks to a player_api.php endpoint on the server chosen by index: request fetches one action as
 * a size-capped string, catalog streams a listing through a size-limited reader into
 * CatalogStream, and stream builds a direct media URL. Parameters go through enc. Every connection
 * disconnects in a finally block and does not follow redirects, so any non-200 reply, redirects
 * included, becomes an IOException with a Spanish message.
 */
package com.sysalin.tv.aura;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

public final class AuraApiClient {
    public static String enc(String s) {
        try {
            // Spaces come out as %20 rather than +, which also keeps the value usable in the path
            // segments built by stream.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            throw new IllegalArgumentException("Datos no válidos");
        }
    }

    public static String base(int server) {
        return AuraServices.base(server);
    }

    public static String request(int server, String username, String password, String action, String extraKey, String extraValue) throws Exception {
        String url = base(server) + "/player_api.php?username=" + enc(username) + "&password=" + enc(password)
                + (action.isEmpty() ? "" : "&action=" + enc(action)) + (extraKey.isEmpty() ? "" : "&" + enc(extraKey) + "=" + enc(extraValue));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Table and short-EPG lookups get 2.5 s connect and 3.5 s read timeouts; all other actions
        // wait 15 s and 20 s.
        boolean metadata = action.equals("get_simple_data_table") || action.equals("get_short_epg");
        c.setConnectTimeout(metadata ? 2500 : 15000);
        c.setReadTimeout(metadata ? 3500 : 20000);
        c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("El servidor rechazó la solicitud. Revisa la cuenta o intenta más tarde.");
            try (InputStream input = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read, total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing, so a body over 12,000,000 bytes aborts without
                    // buffering the chunk that crossed the limit.
                    if (total > 12_000_000) throw new IOException("Categoría demasiado grande. Prueba otra.");
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    public static List<AuraCatalog.Item> catalog(int server, String username, String password, String kind, String cat) throws Exception {
        return catalog(server, username, password, kind, cat, null);
    }

    public static List<AuraCatalog.Item> catalog(int server, String username, String password, String kind, String cat, Consumer<List<AuraCatalog.Item>> progress) throws Exception {
        String url = base(server) + "/player_api.php?username=" + enc(username) + "&password=" + enc(password)
                + "&action=" + enc(AuraCatalog.action(kind, false))
                + (cat == null ? "" : "&category_id=" + enc(cat));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("No se pudo cargar el catálogo.");
            // Parsing reads through the limited stream, so it stops with an IOException once 64
            // MiB of raw bytes have been read.
            try (InputStream limited = new CatalogLimit(c.getInputStream())) {
                return CatalogStream.read(new BufferedReader(new InputStreamReader(limited, StandardCharsets.UTF_8)), kind, progress);
            }
        } finally { c.disconnect(); }
    }

    private static final class CatalogLimit extends FilterInputStream {
        long count;
        CatalogLimit(InputStream input) { super(input); }
        void check(int read) throws IOException {
            // Only positive counts are added; an end-of-stream -1 leaves the count unchanged.
            if (read > 0 && (count += read) > 64L * 1024 * 1024)
                throw new IOException("El catálogo es demasiado grande. Elige una categoría.");
        }
        @Override public int read() throws IOException {
            // The single-byte read counts one byte unless it hit end of stream.
            int value = in.read(); check(value < 0 ? 0 : 1); return value;
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = in.read(buffer, offset, length); check(read); return read;
        }
    }

    public static String stream(int server, String username, String password, String type, String id, String ext) {
        // Only a numeric id and a 1–5 character alphanumeric extension pass, since both go into
        // the path unencoded.
        if (!id.matches("\\d+") || !ext.matches("[a-zA-Z0-9]{1,5}")) throw new IllegalArgumentException("Video inválido");
        // Example: type "movies", id "42", ext "mp4" gives base + "/movie/<user>/<pass>/42.mp4",
        // and an "episode" uses the series path.
        String kind = type.equals("live") ? "live" : type.equals("movies") ? "movie" : type.equals("series") || type.equals("episode") ? "series" : null;
        if (kind == null) throw new IllegalArgumentException("Tipo inválido");
        return base(server) + "/" + kind + "/" + enc(username) + "/" + enc(password) + "/" + id + "." + ext;
    }
}
