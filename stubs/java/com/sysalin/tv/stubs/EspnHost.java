// Stand-in for the scoreboard host site.api.espn.com, written from what SportsData and
// SportsEvents send and read: GET /apis/site/v2/sports/<sport>/<league>/scoreboard?dates=yyyyMMdd&limit=N
// and /apis/site/v2/sports/<sport>/<league>/news?limit=N. The leagues are those of
// stubs/data/sports.json by their "espn" path; events and headlines come from its matches as they
// stand now (SportsSchedule).
package com.sysalin.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EspnHost implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/apis/site/v2/sports/([a-z]+/[a-z0-9.\\-]+)/(scoreboard|news)");
    private final SportsSchedule schedule;

    EspnHost(SportsSchedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        // Only the scoreboard and news feeds are served; any other ESPN path, such as its team
        // lists, gets an empty 404 here.
        if (!path.matches()) { StubServer.send(exchange, 404, "text/plain", new byte[0]); return; }
        Map<String, String> query = StubServer.query(exchange);
        int limit = query.getOrDefault("limit", "").matches("\\d{1,4}") ? Integer.parseInt(query.get("limit")) : 25;
        List<SportsSchedule.Match> matches = new ArrayList<>();
        for (SportsSchedule.Match m : schedule.now()) if (path.group(1).equals(m.league.get("espn"))) matches.add(m);
        if (path.group(2).equals("news")) { news(exchange, matches, limit); return; }
        String dates = query.getOrDefault("dates", SportsSchedule.localDay(System.currentTimeMillis(), "yyyyMMdd"));
        List<Object> events = new ArrayList<>();
        for (SportsSchedule.Match m : matches)
            if (events.size() < limit && SportsSchedule.localDay(m.start, "yyyyMMdd").equals(dates)) events.add(event(m));
        StubServer.json(exchange, SportsHost.obj("events", events));
    }

    private static Map<String, Object> event(SportsSchedule.Match m) {
        String detail = m.state.equals("pre") ? SportsSchedule.localDay(m.start, "HH:mm")
                : m.state.equals("post") ? "FT" : m.progress.isEmpty() ? m.status : m.progress + "'";
        Map<String, Object> type = SportsHost.obj("state", m.state, "shortDetail", detail);
        List<Object> competitors = Arrays.asList(competitor("home", m.home, m.homeScore), competitor("away", m.away, m.awayScore));
        // Events carry only these fields, whereas ESPN's own scoreboard events carry many more,
        // such as a short name and venue data.
        return SportsHost.obj("id", m.id, "name", m.away.get("name") + " at " + m.home.get("name"),
                "date", SportsSchedule.utc(m.start, "yyyy-MM-dd'T'HH:mm'Z'"),
                "status", SportsHost.obj("type", type),
                "competitions", Collections.singletonList(SportsHost.obj("competitors", competitors,
                        "images", Collections.singletonList(SportsHost.obj("url", SportsSchedule.IMAGES + "match/" + m.id + ".png")))));
    }

    private static Map<String, Object> competitor(String side, Map<String, Object> team, String score) {
        return SportsHost.obj("homeAway", side, "score", score.isEmpty() ? "0" : score,
                "team", SportsHost.obj("displayName", team.get("name"), "logo", SportsSchedule.IMAGES + "team/" + team.get("id") + ".png"));
    }

    /** Latest first: a headline per match, a preview for one not started yet. */
    private static void news(HttpExchange exchange, List<SportsSchedule.Match> matches, int limit) throws IOException {
        List<Object> articles = new ArrayList<>();
        for (int i = matches.size() - 1; i >= 0 && articles.size() < limit; i--) {
            SportsSchedule.Match m = matches.get(i);
            String headline = m.state.equals("pre") ? "Previa: " + m.home.get("name") + " vs " + m.away.get("name")
                    : m.home.get("name") + " " + m.homeScore + "-" + m.awayScore + " " + m.away.get("name")
                    + (m.state.equals("post") ? "" : " (en juego)");
            articles.add(SportsHost.obj("headline", headline,
                    "images", Collections.singletonList(SportsHost.obj("url", SportsSchedule.IMAGES + "match/" + m.id + ".png"))));
        }
        StubServer.json(exchange, SportsHost.obj("articles", articles));
    }
}
