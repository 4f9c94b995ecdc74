/*
 * Reads an XMLTV byte stream with a SAX parser into maps from channel id to up to eight display
 * names and from channel id to programme rows as JSON objects; read never fills origins, only
 * merge copies it. The stream is wrapped to cap its size and reject NUL bytes and entity
 * declarations, and the handler caps depth, counts and text length. match resolves a channel by id
 * or by one unambiguous normalized name, and rowsFor uses it to choose that channel's rows.
 */
package com.sysalin.tv.aura;

/** Lector XMLTV con límites, sin DTD externas y con emparejamiento conservador. */
public final class XmlTvGuide {
    public final java.util.Map<String, String> origins = new java.util.HashMap<>();
    public final java.util.Map<String, java.util.List<String>> channels = new java.util.LinkedHashMap<>();
    public final java.util.Map<String, java.util.List<org.json.JSONObject>> programs = new java.util.HashMap<>();
    /** Why a guide holds nothing ("" for a read guide). */
    public final String message;

    public XmlTvGuide() { this(""); }

    /** A guide with no channels that only says why. */
    public XmlTvGuide(String message) { this.message = message; }

    /**
     * Empty means no programme rows, even when channels were read.
     */
    public boolean isEmpty() { return programs.isEmpty(); }

    /** Both guides in one: channels, programmes and origins of this one first, the other's fill the ids this one lacks. */
    public XmlTvGuide merge(XmlTvGuide other) {
        // Lists are shared with the source guides, not copied, so changing a list in one guide
        // shows in the other. The merged message is "".
        XmlTvGuide merged = new XmlTvGuide();
        for (XmlTvGuide guide : new XmlTvGuide[] {this, other}) {
            for (java.util.Map.Entry<String, java.util.List<String>> pair : guide.channels.entrySet())
                merged.channels.putIfAbsent(pair.getKey(), pair.getValue());
            for (java.util.Map.Entry<String, java.util.List<org.json.JSONObject>> pair : guide.programs.entrySet())
                merged.programs.putIfAbsent(pair.getKey(), pair.getValue());
            for (java.util.Map.Entry<String, String> pair : guide.origins.entrySet())
                merged.origins.putIfAbsent(pair.getKey(), pair.getValue());
        }
        return merged;
    }

    /**
     * Removes accents through NFD decomposition and mark removal, lowercases, drops whole-word
     * quality tags, then removes every non-alphanumeric character. For example "Canal Sur HD"
     * becomes "canalsur", and null becomes "".
     */
    public static String normalize(String value) {
        String text = java.text.Normalizer.normalize(value == null ? "" : value,
                java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\b(uhd|fhd|hd|sd|4k|1080p|720p)\\b", "");
        return text.replaceAll("[^a-z0-9]+", "").trim();
    }

    /**
     * A known id wins outright. Otherwise the normalized name must point to exactly one channel
     * id, so a blank name or a name shared by two channels yields "".
     */
    public String match(String channelId, String name) {
        if (channelId != null && channels.containsKey(channelId)) return channelId;
        String wanted = normalize(name);
        if (wanted.isEmpty()) return "";
        String found = "";
        for (java.util.Map.Entry<String, java.util.List<String>> pair : channels.entrySet()) {
            for (String candidate : pair.getValue()) {
                if (wanted.equals(normalize(candidate))) {
                    if (!found.isEmpty() && !found.equals(pair.getKey())) return "";
                    found = pair.getKey();
                    // Stops at this channel's first matching name; later channels are still
                    // scanned to catch ambiguity.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * An unmatched channel gives the key "", which read never stores, so the result is the empty
     * list.
     */
    public java.util.List<org.json.JSONObject> rowsFor(String channelId, String name) {
        return programs.getOrDefault(match(channelId, name),
                java.util.Collections.emptyList());
    }

    /**
     * Returns epoch seconds, or 0 for null or anything unparsable. It takes 12 or 14 digits and an
     * optional ±hhmm zone that defaults to +0000, and parses strictly, so an out-of-range month or
     * hour also gives 0.
     */
    public static long timestamp(String value) {
        try {
            String clean = value.trim();
            String[] parts = clean.split("\\s+");
            String date = parts[0];
            if (!date.matches("\\d{12}|\\d{14}")) return 0L;
            String zone = parts.length > 1 ? parts[1] : "+0000";
            if (!zone.matches("[+-]\\d{4}")) return 0L;
            String pattern = date.length() == 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmm Z";
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern,
                    java.util.Locale.ROOT);
            format.setLenient(false);
            return format.parse(date + " " + zone).getTime() / 1000L;
        } catch (Exception ignored) { return 0L; }
    }

    public static XmlTvGuide read(java.io.InputStream input, long now) throws Exception {
        XmlTvGuide guide = new XmlTvGuide();
        // External entities are switched off and the resolver hands back an empty source for any
        // entity still requested, so nothing outside the stream is loaded.
        javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        javax.xml.parsers.SAXParser parser = factory.newSAXParser();
        org.xml.sax.XMLReader reader = parser.getXMLReader();
        reader.setEntityResolver((publicId, systemId) ->
                new org.xml.sax.InputSource(new java.io.StringReader("")));
        reader.setContentHandler(new org.xml.sax.helpers.DefaultHandler() {
            private int depth, records, accepted;
            private String channel = "", programme = "", field = "", title = "", desc = "";
            private java.util.List<String> names;
            private long start, end;
            private final StringBuilder text = new StringBuilder();

            @Override public void startElement(String uri, String local,
                    String name, org.xml.sax.Attributes attributes) throws org.xml.sax.SAXException {
                if (++depth > 64) throw new org.xml.sax.SAXException("XML demasiado profundo");
                // Text is reset at every start tag, so only leaf elements such as title, desc and
                // display-name carry usable text.
                field = name; text.setLength(0);
                if (name.equals("channel")) {
                    // A channel without an id stores null here and is dropped at its end tag.
                    channel = attributes.getValue("id"); names = new java.util.ArrayList<>();
                } else if (name.equals("programme")) {
                    programme = attributes.getValue("channel");
                    start = timestamp(attributes.getValue("start") == null ? "" :
                            attributes.getValue("start"));
                    end = timestamp(attributes.getValue("stop") == null ? "" :
                            attributes.getValue("stop"));
                    title = ""; desc = "";
                    // Counts every programme element, kept or not, and aborts the whole parse past
                    // 600,000.
                    if (++records > 600_000) throw new org.xml.sax.SAXException("Guía demasiado grande");
                }
            }
            @Override public void characters(char[] value, int offset, int count) {
                // Text beyond 8192 chars per element is dropped silently.
                if (text.length() < 8192) text.append(value, offset, Math.min(count, 8192 - text.length()));
            }
            @Override public void endElement(String uri, String local, String name)
                    throws org.xml.sax.SAXException {
                String value = text.toString().trim();
                // names is non-null only inside a channel, so display-name counts only there, up
                // to 8 per channel. Only the first title and desc are kept; both reset at each
                // programme start.
                if (name.equals("display-name") && names != null && names.size() < 8
                        && !value.isEmpty()) names.add(value);
                if (name.equals("title") && title.isEmpty()) title = value;
                if (name.equals("desc") && desc.isEmpty()) desc = value;
                if (name.equals("channel")) {
                    // Channels beyond 5,000 are ignored, and a repeated id replaces the earlier
                    // names.
                    if (channel != null && !channel.isEmpty() && guide.channels.size() < 5_000)
                        guide.channels.put(channel, names);
                    channel = ""; names = null;
                }
                // A programme is kept only if its channel was declared earlier in the stream, both
                // times parsed with end after start, and it has a title. It must also end later
                // than one hour before now and start earlier than 48 hours (172,800 s) after now,
                // with now in epoch seconds. At most 120,000 are kept overall.
                if (name.equals("programme") && programme != null && guide.channels.containsKey(programme)
                        && accepted < 120_000 && start > 0 && end > start && end > now - 3_600
                        && now + 172_800 > start && !title.isEmpty()) {
                    java.util.List<org.json.JSONObject> list = guide.programs
                            .computeIfAbsent(programme, key -> new java.util.ArrayList<>());
                    // At most 80 rows per channel. Extra rows are skipped and do not count towards
                    // accepted.
                    if (list.size() < 80) {
                        try {
                            accepted++;
                            list.add(new org.json.JSONObject().put("title", title)
                                    .put("description", desc).put("start_timestamp", start)
                                    .put("stop_timestamp", end).put("_source", "EPGTalk"));
                        } catch (org.json.JSONException error) {
                            throw new org.xml.sax.SAXException(error);
                        }
                    }
                }
                depth--; text.setLength(0);
            }
        });
        // Every byte passes the size and content checks before the parser sees it.
        java.io.FilterInputStream bounded = new java.io.FilterInputStream(input) {
            private long count;
            private String tail = "";
            private void check(int n) throws java.io.IOException {
                // Aborts once more than 160 MiB have been read. The -1 at end of stream adds
                // nothing.
                if (n > 0 && (count += n) > 160L * 1024 * 1024)
                    throw new java.io.IOException("Guía demasiado grande");
            }
            private void inspect(byte[] data, int offset, int length) throws java.io.IOException {
                if (length <= 0) return;
                // NUL bytes are refused; ASCII text in UTF-16 or UTF-32 contains them.
                for (int i = offset; i < offset + length; i++)
                    if (data[i] == 0) throw new java.io.IOException("La guía debe usar UTF-8");
                // ISO-8859-1 maps each byte to one char, so the search runs on raw bytes. The last
                // 16 chars are kept so a "<!ENTITY" split across two reads is still found.
                String window = tail + new String(data, offset, length,
                        java.nio.charset.StandardCharsets.ISO_8859_1);
                if (window.contains("<!ENTITY")) throw new java.io.IOException(
                        "No se admiten declaraciones de entidades XML");
                tail = window.substring(Math.max(0, window.length() - 16));
            }
            @Override public int read() throws java.io.IOException {
                int value = in.read();
                check(value < 0 ? 0 : 1);
                if (value >= 0) inspect(new byte[]{(byte) value}, 0, 1);
                return value;
            }
            @Override public int read(byte[] data, int offset, int length)
                    throws java.io.IOException {
                int value = in.read(data, offset, length);
                check(value);
                // At end of stream value is -1, and inspect returns without looking at the data.
                inspect(data, offset, value);
                return value;
            }
        };
        reader.parse(new org.xml.sax.InputSource(bounded));
        // Rows are sorted by start time after parsing, so their order does not depend on the order
        // in the file.
        for (java.util.List<org.json.JSONObject> list : guide.programs.values())
            list.sort(java.util.Comparator.comparingLong(value -> value.optLong("start_timestamp")));
        return guide;
    }
}
