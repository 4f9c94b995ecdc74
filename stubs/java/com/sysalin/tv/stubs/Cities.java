// Stand-in helper: the small city list (stubs/data/cities.json) that the two Open-Meteo stand-ins
// (OpenMeteoForecastHost, OpenMeteoGeocodingHost) answer from.
package com.sysalin.tv.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Cities {
    private Cities() {}

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> all() {
        try {
            return (List<Map<String, Object>>) Json.parse(Files.readString(StubServer.file("data/cities.json")));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/cities.json not found (run from the project folder or set -Dstubs.dir)", e);
        }
    }

    static double number(Map<String, Object> city, String key) {
        return ((Number) city.get(key)).doubleValue();
    }

    /** Cities sorted by great-circle distance from the point, nearest first. */
    static List<Map<String, Object>> near(double latitude, double longitude) {
        List<Map<String, Object>> cities = new ArrayList<>(all());
        cities.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return cities;
    }

    private static double distance(Map<String, Object> city, double latitude, double longitude) {
        double p1 = Math.toRadians(latitude), p2 = Math.toRadians(number(city, "latitude"));
        double dp = p2 - p1, dl = Math.toRadians(number(city, "longitude") - longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
