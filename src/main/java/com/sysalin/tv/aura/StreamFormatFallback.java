package com.sysalin.tv.aura;

/** Convierte un fallo remoto de contenedor en un segundo formato conocido. */
public final class StreamFormatFallback {
  private StreamFormatFallback() {}

  /**
   * ts maps to m3u8. Anything else, including null, maps to ts.
   */
  public static String alternate(String format) {
    return "ts".equals(format) ? "m3u8" : "ts";
  }

  /** Decide con el código de error del reproductor y el status HTTP. */
  public static boolean eligible(boolean fresh, boolean xtream, int code, int status) {
    // Only a fresh attempt with xtream false can qualify, and statuses 401, 403 and 429 never do.
    // Beyond that, only the listed player codes qualify.
    if (!fresh || xtream || status == 401 || status == 403 || status == 429) return false;
    return code == 2000
        || code == 2001
        || code == 2002
        || code == 2003
        || code == 2004
        || (code >= 3001 && code <= 3004)
        || (code >= 4001 && code <= 4005);
  }
}
