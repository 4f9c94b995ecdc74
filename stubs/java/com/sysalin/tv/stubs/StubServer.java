// Stand-in server for the outside hosts the app's code names. It listens on a loopback address on
// the ports of the app's URLs (https 443, http 80, http 2095 for service-two.example) and hands
// each request to the handler registered for its Host header, one small class per outside host.
// Runs and tests map the hostnames of stubs/hosts to that address through the JVM's hosts file
// (-Djdk.net.hosts.file=target/stubs/hosts.test, written here) and trust the self-signed
// certificate of target/stubs/keys.p12 (made by keytool in the Maven build, with every name of
// stubs/hosts in its SAN) through -Djavax.net.ssl.trustStore=target/stubs/trust.p12.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();

    static {
        // One line per outside host.
        PortalHost portal = new PortalHost();
        HOSTS.put("service-one.example", portal);
        HOSTS.put("service-two.example", portal);
        HOSTS.put("service-three.example", portal);
        HOSTS.put("www.youtube.com", new YouTubeHost());
        HOSTS.put("api.open-meteo.com", new OpenMeteoForecastHost());
        HOSTS.put("geocoding-api.open-meteo.com", new OpenMeteoGeocodingHost());
        HOSTS.put("aura-player.updates.example", new UpdatesHost());
        HOSTS.put("support-reports.example", new SupportReportsHost());
        SportsSchedule sports = new SportsSchedule();
        HOSTS.put("sports-api.example", new SportsHost(sports));
        HOSTS.put("site.api.espn.com", new EspnHost(sports));
        HOSTS.put("logo-service.example", new LogoServiceHost());
        HOSTS.put("upload.wikimedia.org", new WikimediaHost());
        TmdbHost tmdb = new TmdbHost();
        HOSTS.put("aura-metadata.example", tmdb);
        HOSTS.put("image.tmdb.org", tmdb);
        XmlTvHost guides = new XmlTvHost();
        HOSTS.put("epgshare01.online", guides);
        HOSTS.put("raw.githubusercontent.com", guides);
        HOSTS.put("iptv-epg.org", guides);
    }

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in server on " + System.getProperty("stubs.address") + " (https 443, http 80 and 2095) for " + HOSTS.keySet());
        Thread.currentThread().join();
    }

    /**
     * Starts the servers once per JVM. The flag is a system property, so Robolectric's sandboxes,
     * which each load their own copy of this class, share it. The servers take the first loopback
     * address (127.0.0.1, .2, ...) whose three ports are free, so stand-ins that other runs on this
     * machine started keep theirs, and the JVM's hosts file (jdk.net.hosts.file) is written to
     * map the names of stubs/hosts to it.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperty("stubs.address") != null) return;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stubs.storepass", "aura-stubs").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubs.keystore", "target/stubs/keys.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls.init(factory.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the providers.
        tls.createSSLEngine();
        // Started from a daemon thread, so the servers' own threads are daemons and a test JVM can
        // end while they run.
        String[] address = new String[1];
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                for (int n = 1; address[0] == null && n < 64; n++)
                    if (listen("127.0.0." + n, tls)) address[0] = "127.0.0." + n;
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
        if (address[0] == null) throw new IllegalStateException("no loopback address with ports 443, 80 and 2095 free");
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null && !(Files.exists(Paths.get(hosts)) && Files.isSameFile(Paths.get(hosts), file("hosts"))))
            Files.writeString(Paths.get(hosts), Files.readString(file("hosts")).replaceAll("(?m)^127\\.0\\.0\\.1(\\s+)(?!localhost\\b)", address[0] + "$1"));
        System.setProperty("stubs.address", address[0]);
    }

    /** Binds all three ports on this address and starts them, or none. */
    private static boolean listen(String address, SSLContext tls) throws IOException {
        List<HttpServer> servers = new ArrayList<>();
        try {
            servers.add(HttpsServer.create(new InetSocketAddress(address, 443), 0));
            servers.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
            servers.add(HttpServer.create(new InetSocketAddress(address, 2095), 0));
        } catch (BindException e) {
            for (HttpServer server : servers) server.stop(0);
            return false;
        }
        ((HttpsServer) servers.get(0)).setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : servers) {
            int port = server.getAddress().getPort();
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-" + port);
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return true;
    }

    private static void dispatch(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            else handler.handle(exchange);
        } catch (Exception e) {
            // The client may have gone away; otherwise the failure is the stand-in's own.
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** A file under stubs/ (the working directory's, or -Dstubs.dir). */
    static Path file(String relative) {
        return Paths.get(System.getProperty("stubs.dir", "stubs")).resolve(relative);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Sends a whole file, or the byte range a player asks for (206, as file servers do). */
    static void file(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) { send(exchange, 200, type, body); return; }
        int from = Integer.parseInt(range.group(1));
        int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        send(exchange, 206, type, part);
    }
}
