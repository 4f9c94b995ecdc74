/*
 * Builds an ordered episode list from a series info object and finds the episode after a given
 * one. flatten walks seasons by numeric key and episodes by episode number. It creates one episode
 * item per unique numeric id, carrying the series art, category and id, plus the season key. next
 * scans the resulting list.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpisodeSequence {
    public static List<AuraCatalog.Item> flatten(JSONObject info, AuraCatalog.Item series) {
        List<AuraCatalog.Item> list = new ArrayList<>();
        JSONObject seasons = info.optJSONObject("episodes");
        if (seasons == null) return list;
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = seasons.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        // Numeric season keys sort by number; non-numeric keys go last and sort by text among
        // themselves.
        keys.sort((left, right) -> {
            int compare = Integer.compare(number(left), number(right));
            return compare != 0 ? compare : left.compareTo(right);
        });
        Set<String> identifiers = new HashSet<>();
        for (String season : keys) {
            JSONArray array = seasons.optJSONArray(season);
            if (array == null) continue;
            List<JSONObject> episodes = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject episode = array.optJSONObject(index);
                if (episode != null) episodes.add(episode);
            }
            // Missing or non-numeric episode numbers sort last; ties keep JSON order because
            // List.sort is stable.
            episodes.sort((left, right) -> Integer.compare(number(left.optString("episode_num")),
                    number(right.optString("episode_num"))));
            for (JSONObject episode : episodes) {
                String id = episode.optString("id");
                // Skips non-numeric ids and ids already used in an earlier season or episode.
                if (!id.matches("[0-9]+") || !identifiers.add(id)) continue;
                String title = episode.optString("title");
                // A missing title, or the literal text "null", gets a numbered label instead.
                if (title.isEmpty() || title.equals("null")) title = "Episodio " + episode.optString("episode_num", "?");
                String extension = episode.optString("container_extension", "mp4");
                // An extension that is not 1 to 5 letters or digits falls back to mp4.
                if (!extension.matches("[a-zA-Z0-9]{1,5}")) extension = "mp4";
                list.add(new AuraCatalog.Item(id, series.title + " · " + title, series.art, extension,
                        series.category, "episode", 0, series.id, season));
            }
        }
        return list;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            // Integer.MAX_VALUE makes unparsable values sort after every number.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns null when currentId is absent or is the last item; only the first matching id
     * counts.
     */
    public static AuraCatalog.Item next(List<AuraCatalog.Item> sequence, String currentId) {
        for (int index = 0; index < sequence.size() - 1; index++)
            if (sequence.get(index).id.equals(currentId)) return sequence.get(index + 1);
        return null;
    }

    private EpisodeSequence() {}
}
