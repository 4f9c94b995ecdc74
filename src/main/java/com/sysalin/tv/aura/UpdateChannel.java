/*
 * Maps an installed package name to a fixed update channel (host, manifest path and a preview
 * flag) and checks that a download URL belongs to that channel. forPackage is the only way to
 * build one. manifestUrl joins host and path, and accepts requires that same host plus a
 * channel-specific APK file-name pattern.
 */
package com.sysalin.tv.aura;

import java.net.URI;

/** Canal de actualización que vincula paquete, host y manifiesto. */
public final class UpdateChannel {
    public static final String PLAY_TEST_PACKAGE = "com.aurapremium.sysalin.playtest";
    public static final String PREVIEW_PACKAGE = "com.aurapremium.sysalin.preview";
    public static final String PRODUCTION_PACKAGE = "com.aurapremium.sysalin.debug";

    public final String packageName, host, manifestPath;
    public final boolean preview;

    private UpdateChannel(String packageName, String host, String manifestPath, boolean preview) {
        this.packageName = packageName;
        this.host = host;
        this.manifestPath = manifestPath;
        this.preview = preview;
    }

    /**
     * Unknown names, null included, throw instead of falling back. Only the four listed packages
     * get a channel, and three of them are preview channels.
     */
    public static UpdateChannel forPackage(String packageName) {
        if ("com.aurapremium.worldpremium".equals(packageName))
            return new UpdateChannel(packageName, "aura-worldpremium.updates.example",
                    "/worldpremium-release.json", true);
        if (PLAY_TEST_PACKAGE.equals(packageName))
            return new UpdateChannel(packageName, "aura-play-test.updates.example",
                    "/aura-play-update.json", true);
        if (PREVIEW_PACKAGE.equals(packageName))
            return new UpdateChannel(packageName, "aura-preview.updates.example",
                    "/aura-preview-update.json", true);
        if (PRODUCTION_PACKAGE.equals(packageName))
            return new UpdateChannel(packageName, "aura-player.updates.example",
                    "/aura-beta-update.json", false);
        throw new IllegalArgumentException("Canal de actualización no compatible");
    }

    public String manifestUrl() { return "https://" + host + manifestPath; }

    /**
     * Returns false instead of throwing on any parse error, including a null value.
     */
    public boolean accepts(String value) {
        try {
            URI u = new URI(value);
            String path = u.getPath();
            // The file-name prefix follows the channel: worldpremium for the literal package
            // compared first, aura-play for PLAY_TEST_PACKAGE, aura-preview for any other preview
            // channel and plain aura for production.
            String family = "com.aurapremium.worldpremium".equals(packageName)
                    ? "worldpremium" : PLAY_TEST_PACKAGE.equals(packageName) ? "aura-play"
                    : preview ? "aura-preview" : "aura";
            // Preview channels require a dotted numeric version with an optional -beta, e.g.
            // /aura-preview-1.2.3.apk. Production also accepts the bare /aura.apk.
            String suffix = preview
                    ? "-[0-9]+(?:\\.[0-9]+)*(?:-beta)?"
                    : "(?:-[0-9]+(?:\\.[0-9]+)*(?:-beta)?)?";
            String file = "/" + family + suffix + "\\.apk";
            if (!"https".equals(u.getScheme()) || !host.equals(u.getHost())
                    || !u.getRawAuthority().equals(host)
                    || u.getUserInfo() != null
                    || u.getPort() != -1
                    || u.getQuery() != null || u.getFragment() != null
                    || !u.getRawPath().equals(path)
                    || !path.matches(file)) return false;
            return true;
        } catch (Exception ignored) {}
        return false;
    }
}
