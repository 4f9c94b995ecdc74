// Stand-in helper: the teams, leagues and matches of stubs/data/sports.json, shared by the sports
// backend stand-in (SportsHost) and the scoreboard stand-in (EspnHost). A match is dated by its
// "day" offset from today and either a local "time" or "minutes" from now (kept on that day);
// its state, clock and running score are worked out from the present time on every request.
package com.sysalin.tv.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class SportsSchedule {
    /** The stand-in's own image paths, served by SportsHost on the backend's host. */
    static final String IMAGES = "https://sports-api.example/images/";

    final Map<String, Map<String, Object>> leagues = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> teams = new LinkedHashMap<>();
    private final List<Map<String, Object>> matches = new ArrayList<>();

    SportsSchedule() {
        try {
            Map<String, Object> data = map(Json.parse(Files.readString(StubServer.file("data/sports.json"))));
            for (Object l : list(data.get("leagues"))) leagues.put((String) map(l).get("id"), map(l));
            for (Object t : list(data.get("teams"))) teams.put((String) map(t).get("id"), map(t));
            for (Object m : list(data.get("matches"))) matches.add(map(m));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/sports.json not found (run from the project folder or set -Dstubs.dir)", e);
        }
    }

    /** One match as it stands at this moment. */
    static final class Match {
        String id, state, status, progress, homeScore, awayScore, venue;
        Map<String, Object> league, home, away;
        List<Object> channels;
        long start;
    }

    List<Match> now() {
        long now = System.currentTimeMillis();
        List<Match> out = new ArrayList<>();
        for (Map<String, Object> m : matches) {
            Match match = new Match();
            match.id = (String) m.get("id");
            match.league = leagues.get((String) m.get("league"));
            match.home = teams.get((String) m.get("home"));
            match.away = teams.get((String) m.get("away"));
            match.venue = String.valueOf(m.getOrDefault("venue", ""));
            match.channels = list(m.getOrDefault("channels", new ArrayList<>()));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(now);
            day.add(Calendar.DAY_OF_MONTH, ((Number) m.get("day")).intValue());
            day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
            long dayStart = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = day.getTimeInMillis() - 60_000L;
            if (m.containsKey("time")) {
                String[] hm = ((String) m.get("time")).split(":");
                match.start = dayStart + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60_000L;
            } else {
                long at = now + ((Number) m.get("minutes")).longValue() * 60_000L + (dayStart - startOfDay(now));
                match.start = Math.max(dayStart, Math.min(dayEnd, at)) / 60_000L * 60_000L;
            }
            clock(match, m, (now - match.start) / 60_000L);
            out.add(match);
        }
        out.sort((a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    /** State, period, clock text and running score after this many minutes of play. */
    private static void clock(Match match, Map<String, Object> m, long elapsed) {
        List<Object> score = list(m.get("score"));
        boolean soccer = "Soccer".equals(match.league.get("sport"));
        long length = ((Number) match.league.getOrDefault("minutes", 105L)).longValue();
        match.progress = "";
        if (elapsed < 0) {
            match.state = "pre"; match.status = "NS"; match.homeScore = ""; match.awayScore = "";
            return;
        }
        double played;
        if (elapsed >= length) {
            match.state = "post"; match.status = "FT"; played = 1;
        } else if (soccer) {
            // 45 minutes, a 15-minute break, 45 minutes.
            match.state = "in";
            long minute = elapsed < 45 ? elapsed + 1 : elapsed < 60 ? 45 : elapsed - 14;
            match.status = elapsed < 45 ? "1H" : elapsed < 60 ? "HT" : "2H";
            match.progress = elapsed >= 45 && elapsed < 60 ? "" : String.valueOf(minute);
            played = Math.min(1, minute / 90.0);
        } else {
            match.state = "in";
            match.status = "Q" + (elapsed * 4 / length + 1);
            played = elapsed / (double) length;
        }
        match.homeScore = String.valueOf((long) Math.floor(((Number) score.get(0)).longValue() * played));
        match.awayScore = String.valueOf((long) Math.floor(((Number) score.get(1)).longValue() * played));
    }

    private static long startOfDay(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The match's day on this machine's calendar, in the given pattern (yyyy-MM-dd, yyyyMMdd). */
    static String localDay(long at, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(at));
    }

    static String utc(long at, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(at));
    }

    /** A small PNG: one colour, or two halves (a match: home left, away right). */
    static byte[] png(String left, String right) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 36; y++) image.setRGB(x, y, Color.decode(x < 32 ? left : right).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return (List<Object>) value;
    }
}
