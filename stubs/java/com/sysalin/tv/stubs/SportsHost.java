// Stand-in for the app's own sports backend (ArenaConfig.backendUrl(), sports-api.example),
// written from what ArenaData sends and reads: GET /api/sports/agenda?date=yyyy-MM-dd,
// /api/sports/leagues[?country=<code>&sport=<sport>], /api/sports/league?id=, /api/sports/team?id=,
// and the team and match images its replies name. Answers are computed from
// stubs/data/sports.json (SportsSchedule) and the request.
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SportsHost implements HttpHandler {
    private static final Pattern IMAGE = Pattern.compile("/images/(team|match)/(\\d+)\\.png");
    private final SportsSchedule schedule;

    SportsHost(SportsSchedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServer.query(exchange);
        Matcher image = IMAGE.matcher(path);
        if (image.matches()) image(exchange, image.group(1), image.group(2));
        else if (path.equals("/api/sports/agenda")) agenda(exchange, query.getOrDefault("date", ""));
        else if (path.equals("/api/sports/leagues")) leagues(exchange, query.getOrDefault("country", ""), query.getOrDefault("sport", "Soccer"));
        else if (path.equals("/api/sports/league")) league(exchange, query.getOrDefault("id", ""));
        else if (path.equals("/api/sports/team")) team(exchange, query.getOrDefault("id", ""));
        else error(exchange, 404, "NOT_FOUND");
    }

    private void agenda(HttpExchange exchange, String date) throws IOException {
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) { error(exchange, 400, "DATE_REQUIRED"); return; }
        List<Object> events = new ArrayList<>();
        for (SportsSchedule.Match m : schedule.now())
            if (SportsSchedule.localDay(m.start, "yyyy-MM-dd").equals(date)) events.add(event(m));
        Map<String, Object> root = root(events);
        root.put("date", date);
        root.put("partial", false);
        root.put("refreshSeconds", 30);
        StubServer.json(exchange, root);
    }

    private void leagues(HttpExchange exchange, String country, String sport) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : schedule.leagues.values())
            if (country.isEmpty() || (country.equals(l.get("country")) && sport.equals(l.get("sport"))))
                out.add(obj("id", l.get("id"), "name", l.get("name"), "sport", l.get("sport"),
                        "country", l.get("countryName"), "aliases", l.get("aliases")));
        Map<String, Object> root = obj("leagues", out);
        if (!country.isEmpty()) root.put("country", country);
        StubServer.json(exchange, root);
    }

    private void league(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> l = schedule.leagues.get(id);
        if (l == null) { error(exchange, 404, "LEAGUE_NOT_FOUND"); return; }
        StubServer.json(exchange, obj("league", obj("id", id, "country", l.get("countryName"))));
    }

    private void team(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> t = schedule.teams.get(id);
        if (t == null) { error(exchange, 404, "TEAM_NOT_FOUND"); return; }
        List<Object> events = new ArrayList<>();
        for (SportsSchedule.Match m : schedule.now())
            if (m.home == t || m.away == t) events.add(event(m));
        Map<String, Object> root = root(events);
        root.put("team", obj("id", id, "name", t.get("name"), "logo", SportsSchedule.IMAGES + "team/" + id + ".png",
                "badge", SportsSchedule.IMAGES + "team/" + id + ".png"));
        StubServer.json(exchange, root);
    }

    private static Map<String, Object> root(List<Object> events) {
        String now = SportsSchedule.utc(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
        return obj("provider", "TheSportsDB", "updatedAt", now, "liveUpdated", true, "events", events);
    }

    private static Map<String, Object> event(SportsSchedule.Match m) {
        String home = (String) m.home.get("name"), away = (String) m.away.get("name");
        return obj("id", m.id, "name", home + " vs " + away, "league", m.league.get("name"), "leagueId", m.league.get("id"),
                "sport", m.league.get("sport"), "home", home, "away", away, "homeId", m.home.get("id"), "awayId", m.away.get("id"),
                "homeScore", m.homeScore, "awayScore", m.awayScore, "state", m.state, "status", m.status,
                "date", SportsSchedule.utc(m.start, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                "image", SportsSchedule.IMAGES + "match/" + m.id + ".png",
                "homeLogo", SportsSchedule.IMAGES + "team/" + m.home.get("id") + ".png",
                "awayLogo", SportsSchedule.IMAGES + "team/" + m.away.get("id") + ".png",
                "venue", m.venue, "channels", m.channels, "leagueCountry", m.league.get("countryName"),
                "progress", m.progress, "liveData", "in".equals(m.state),
                "scoreUpdatedAt", SportsSchedule.utc(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    private void image(HttpExchange exchange, String kind, String id) throws IOException {
        if (kind.equals("team") && schedule.teams.containsKey(id)) {
            String colour = (String) schedule.teams.get(id).get("colour");
            StubServer.send(exchange, 200, "image/png", SportsSchedule.png(colour, colour));
            return;
        }
        for (SportsSchedule.Match m : schedule.now())
            if (kind.equals("match") && m.id.equals(id)) {
                StubServer.send(exchange, 200, "image/png", SportsSchedule.png((String) m.home.get("colour"), (String) m.away.get("colour")));
                return;
            }
        StubServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8",
                Json.write(obj("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
