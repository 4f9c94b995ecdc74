// Stand-in for the update host of the app's channel (UpdateChannel: aura-player.updates.example for
// com.aurapremium.sysalin.debug), as AuraUpdater.check/download read it. stubs/data/updates.json
// names, by host, the manifest path, the published version and its file; the manifest the
// stand-in answers carries the file's URL on this host and the size and SHA-256 it computes from
// the file; GET of that URL sends the file. stubs/data/updates/aura-0.175.0-beta.apk is a package
// holding only a manifest (com.aurapremium.sysalin.debug, versionCode 175, versionName
// 0.175.0-beta) made with `aapt package -M <that manifest> -I framework-res.apk -F <file>` and
// signed by jarsigner with a throwaway key, not the app's: AuraUpdater's own checks refuse it.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class UpdatesHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Map<?, ?> release = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(StubServer.file("data/updates.json")))).get(host);
        String path = exchange.getRequestURI().getPath();
        if (release == null || !exchange.getRequestMethod().equals("GET")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Path file = StubServer.file("data/" + release.get("file"));
        String name = "/" + file.getFileName();
        if (path.equals(name)) {
            StubServer.file(exchange, "application/vnd.android.package-archive", Files.readAllBytes(file));
        } else if (path.equals(release.get("manifest"))) {
            byte[] apk = Files.readAllBytes(file);
            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("versionCode", release.get("versionCode"));
            manifest.put("versionName", release.get("versionName"));
            manifest.put("apkUrl", "https://" + host + name);
            manifest.put("sha256", sha256(apk));
            manifest.put("size", (long) apk.length);
            manifest.put("packageName", release.get("packageName"));
            StubServer.json(exchange, manifest);
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
