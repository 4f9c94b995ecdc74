// Stand-in for support-reports.example (SupportReports.send): POST /v1/reports with a JSON report.
// Each report is stored as <id>.json under the stand-in's store (-Dstubs.store, default
// target/stubs/store)/reports; a report sent again under the same id replaces its file. The answer
// is the receipt {"received":true,"id":"<id>"}; a body that is not a report with an id gets 400.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

final class SupportReportsHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v1/reports")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(12_001);
        Object id = null;
        try {
            Object report = body.length <= 12_000 ? Json.parse(new String(body, StandardCharsets.UTF_8)) : null;
            if (report instanceof Map) id = ((Map<?, ?>) report).get("id");
        } catch (RuntimeException ignored) {
        }
        if (!(id instanceof String) || !((String) id).matches("[0-9a-fA-F-]{1,64}")) {
            StubServer.send(exchange, 400, "application/json", "{\"received\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path folder = Paths.get(System.getProperty("stubs.store", "target/stubs/store")).resolve("reports");
        Files.createDirectories(folder);
        Files.write(folder.resolve(id + ".json"), body);
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("received", true);
        receipt.put("id", id);
        StubServer.json(exchange, receipt);
    }
}
