/*
 * Redacts and truncates free text, and checks a JSON acknowledgement for a given id.
 */
package com.sysalin.tv.aura;

import org.json.JSONObject;

public final class SupportPolicy {
    public static final String RECEIVED = "Recibimos tu reporte. Nuestro equipo lo revisará en breve para ayudarte a solucionar el problema. Gracias por tu paciencia.";

    /**
     * URLs are replaced first. Then key=value credentials keep their key with the value replaced,
     * control characters other than newline become spaces, and the result is cut to max
     * characters.
     */
    public static String clean(String value, int max) {
        String out = (value == null ? "" : value)
                .replaceAll("(?i)https?://\\S+", "[dirección omitida]")
                .replaceAll("(?i)(username|password|passwd|token|api_key|authorization)\\s*[=:]\\s*[^\\s,;]+", "$1=[omitido]")
                .replaceAll("[\\p{Cntrl}&&[^\\n]]", " ");
        return out.substring(0, Math.min(max, out.length()));
    }

    /**
     * received must be the JSON boolean true, not a string, and id must match; an unparseable
     * payload gives false.
     */
    public static boolean receipt(String payload, String id) {
        try {
            JSONObject value = new JSONObject(payload);
            return Boolean.TRUE.equals(value.opt("received")) && id.equals(value.optString("id"));
        } catch (Exception ignored) { return false; }
    }

    private SupportPolicy() {}
}
