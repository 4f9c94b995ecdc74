/*
 * Parses an update manifest JSON and returns an UpdateInfo only when every field passes limits
 * tied to the installed package's UpdateChannel; otherwise it throws. The one-argument parse
 * assumes PRODUCTION_PACKAGE.
 */
package com.sysalin.tv.aura;

import java.util.Locale;

import org.json.JSONObject;

/** Manifiesto mínimo de actualización, validado contra el canal del paquete instalado. */
public final class UpdateInfo {
    public final long versionCode, size;
    public final String versionName, url, sha256;

    private UpdateInfo(long versionCode, long size, String versionName, String url, String sha256) {
        this.versionCode = versionCode;
        this.size = size;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
    }

    public static UpdateInfo parse(String json) throws Exception {
        return parse(json, UpdateChannel.PRODUCTION_PACKAGE);
    }

    public static UpdateInfo parse(String json, String installedPackage) throws Exception {
        // An unsupported installed package throws here, before the JSON is read.
        UpdateChannel channel = UpdateChannel.forPackage(installedPackage);
        JSONObject o = new JSONObject(json);
        long c = o.getLong("versionCode"), s = o.getLong("size");
        String name = o.getString("versionName"), url = o.getString("apkUrl"),
                sha = o.getString("sha256"), packageName = o.optString("packageName", "");
        // Preview channels need packageName to equal the installed package. Production also
        // accepts it absent or empty.
        boolean packageValid = channel.preview ? installedPackage.equals(packageName)
                : packageName.isEmpty() || installedPackage.equals(packageName);
        // Accepted ranges: versionCode 1 to Integer.MAX_VALUE; size up to 64 MiB (67,108,864
        // bytes); a non-blank name of at most 80 chars with no control characters; exactly 64 hex
        // digits. Preview channels also need a channel field equal to "preview".
        if (c <= 0 || c > Integer.MAX_VALUE || s <= 0 || s > 64L * 1024 * 1024
                || name.trim().isEmpty() || name.length() > 80 || name.matches("(?s).*[\\p{Cntrl}].*")
                || !sha.matches("[a-fA-F0-9]{64}") || !channel.accepts(url) || !packageValid
                || channel.preview && !"preview".equals(o.optString("channel")))
            throw new IllegalArgumentException("Información de actualización no válida");
        // The hash is stored in lowercase whatever case the manifest used.
        return new UpdateInfo(c, s, name, url, sha.toLowerCase(Locale.ROOT));
    }
}
