/*
 * Rest mode needs the browser visible, idle and enabled, and also either resting or its route
 * shown.
 */
package com.sysalin.tv.aura;

public final class BrowserRestPolicy {
    private BrowserRestPolicy() {}

    public static boolean active(boolean visible, boolean idle, boolean enabled,
                                 boolean resting, boolean routeVisible) {
        return visible && idle && enabled && (resting || routeVisible);
    }
}
