// Stand-in for geocoding-api.open-meteo.com (WeatherStore.search): GET /v1/search?name=&count=
// &language=es&format=json. The cities of stubs/data/cities.json whose name starts with the asked
// name (case and accents aside), at most count of them; no "results" key when none matches.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OpenMeteoGeocodingHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v1/search")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        String name = plain(query.getOrDefault("name", ""));
        int count;
        try {
            count = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("count", "10"))));
        } catch (NumberFormatException e) {
            count = 10;
        }
        List<Object> results = new ArrayList<>();
        List<Map<String, Object>> cities = Cities.all();
        for (int i = 0; i < cities.size() && results.size() < count && name.length() >= 2; i++) {
            Map<String, Object> city = cities.get(i);
            if (!plain((String) city.get("name")).startsWith(name)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            // Ids here are positions in cities.json counted from 1, whereas Open-Meteo gives
            // GeoNames ids.
            row.put("id", (long) (i + 1));
            // Only these five fields are copied; Open-Meteo rows carry more, such as country_code
            // and timezone.
            for (String key : new String[] {"name", "latitude", "longitude", "country", "admin1"}) row.put(key, city.get(key));
            results.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!results.isEmpty()) answer.put("results", results);
        answer.put("generationtime_ms", 0.1);
        StubServer.json(exchange, answer);
    }

    private static String plain(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
