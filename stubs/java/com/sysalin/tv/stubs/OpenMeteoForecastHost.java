// Stand-in for api.open-meteo.com (WeatherStore.load): GET /v1/forecast?latitude=&longitude=
// &current=temperature_2m,weather_code,is_day&timezone=auto. The current conditions are computed
// for the nearest city of stubs/data/cities.json: its weather code, and a temperature between its
// "low" (at 03:00) and "high" (at 15:00) following the local solar hour of the asked longitude.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

final class OpenMeteoForecastHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v1/forecast")) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(query.get("latitude"));
            longitude = Double.parseDouble(query.get("longitude"));
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new NumberFormatException();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "application/json",
                    "{\"error\":true,\"reason\":\"Invalid latitude or longitude\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> city = Cities.near(latitude, longitude).get(0);
        long now = System.currentTimeMillis() / 1000;
        int offset = (int) Math.round(longitude / 15) * 3600;
        double hour = ((now + offset) % 86400) / 3600.0;
        double low = Cities.number(city, "low"), high = Cities.number(city, "high");
        double temperature = low + (high - low) * (1 - Math.cos(2 * Math.PI * (hour - 3) / 24)) / 2;
        Map<String, Object> current = new LinkedHashMap<>();
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        local.setTimeZone(TimeZone.getTimeZone("UTC"));
        current.put("time", local.format(new Date((now + offset) * 1000)));
        current.put("interval", 900L);
        for (String name : String.valueOf(query.get("current")).split(",")) {
            if (name.equals("temperature_2m")) current.put(name, Math.round(temperature * 10) / 10.0);
            else if (name.equals("weather_code")) current.put(name, ((Number) city.get("code")).longValue());
            else if (name.equals("is_day")) current.put(name, hour >= 7 && hour < 19 ? 1L : 0L);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // The asked coordinates are echoed as given, whereas Open-Meteo returns those of the grid
        // cell it used.
        answer.put("latitude", latitude);
        answer.put("longitude", longitude);
        answer.put("utc_offset_seconds", (long) offset);
        // This is always GMT, with an offset rounded from the longitude at 15° an hour and no
        // daylight time. Open-Meteo with timezone=auto names the zone of the coordinates instead,
        // such as Europe/Madrid.
        answer.put("timezone", "GMT");
        answer.put("current", current);
        StubServer.json(exchange, answer);
    }
}
