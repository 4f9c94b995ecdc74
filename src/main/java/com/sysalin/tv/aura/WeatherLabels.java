/*
 * Maps numeric weather codes to short Spanish labels and to a coarse group number from 0 to 4.
 * Unknown codes get the fallback label "Sin detalle" and group 1.
 */
package com.sysalin.tv.aura;

/** Traduce códigos meteorológicos a textos breves y agrupados para la interfaz. */
public final class WeatherLabels {
    public static String description(int code) {
        if (code == 0) return "Despejado";
        if (code == 1) return "Mayormente despejado";
        if (code == 2) return "Parcialmente nublado";
        if (code == 3) return "Nublado";
        if (code == 45 || code == 48) return "Niebla";
        if (code >= 51 && code <= 57) return "Llovizna";
        if (code >= 61 && code <= 67) return "Lluvia";
        if (code >= 71 && code <= 77) return "Nieve";
        if (code >= 80 && code <= 82) return "Chubascos";
        if (code >= 85 && code <= 86) return "Nieve";
        if (code >= 95 && code <= 99) return "Tormenta";
        return "Sin detalle";
    }

    /**
     * Group 0 is codes 0 and 1, 4 is 95–99, 3 is the snow codes and 2 is drizzle, rain and
     * showers. Everything else, including 2, 3, the fog codes and unknown codes, falls to 1.
     */
    public static int kind(int code) {
        if (code == 0 || code == 1) return 0;
        if (code >= 95 && code <= 99) return 4;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return 3;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return 2;
        return 1;
    }

    private WeatherLabels() {}
}
