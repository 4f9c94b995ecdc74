package com.sysalin.tv.aura;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Normalises search text and ranks titles against a query: lower is better, Integer.MAX_VALUE is no match. */
public final class SearchTextPolicy {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern OTHER = Pattern.compile("[^a-z0-9]+");

    private SearchTextPolicy() {
    }

    /** Lower case without accents, with every run of other characters as one space. */
    public static String normalize(String text) {
        if (text == null) return "";
        String plain = MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
        return OTHER.matcher(plain.toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }

    /** The text a search field keeps: trimmed, inner runs of spaces as one. */
    public static String commit(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    public static Query query(String text) {
        return new Query(normalize(text));
    }

    public static int rank(String name, String query) {
        return query(query).rank(name);
    }

    public static final class Query {
        private final String text;
        private final String compact;
        private final String[] words;

        Query(String text) {
            this.text = text;
            this.compact = text.replace(" ", "");
            this.words = text.isEmpty() ? new String[0] : text.split(" ");
        }

        public boolean empty() {
            return text.isEmpty();
        }

        public boolean matches(String title) {
            return rank(title) != Integer.MAX_VALUE;
        }

        public int rank(String title) {
            String normalized = normalize(title);
            String compactTitle = normalized.replace(" ", "");
            int strict = rankNormalized(normalized, compactTitle, false);
            return strict != Integer.MAX_VALUE ? strict : rankNormalized(normalized, compactTitle, true);
        }

        /**
         * Exact title 0, title starts with the query 1, a word starts with it 2, contains it 3,
         * every query word starts a word of the title 4. The compact pass compares without spaces.
         */
        public int rankNormalized(String normalized, String compactTitle, boolean compactPass) {
            if (text.isEmpty()) return Integer.MAX_VALUE;
            if (compactPass) {
                if (compactTitle.equals(compact)) return 0;
                if (compactTitle.startsWith(compact)) return 1;
                return compactTitle.contains(compact) ? 3 : Integer.MAX_VALUE;
            }
            if (normalized.equals(text)) return 0;
            if (normalized.startsWith(text)) return 1;
            if (normalized.contains(" " + text)) return 2;
            if (normalized.contains(text)) return 3;
            String spaced = " " + normalized;
            for (String word : words) if (!spaced.contains(" " + word)) return Integer.MAX_VALUE;
            return 4;
        }
    }
}
