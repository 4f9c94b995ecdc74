/*
 * Keeps a back stack of at most 32 route names: visit records the route being left unless it
 * equals the target, dropping the oldest when full, and back pops the newest. backOrHome falls
 * back to "Inicio", or null when already there.
 */
package com.sysalin.tv.aura;

import java.util.ArrayDeque;

/** Pure navigation history of visited routes. */
public final class NavigationHistory {
    private static final int MAX = 32;
    private final ArrayDeque<String> routes = new ArrayDeque<>();

    public void visit(String current, String target) {
        if (current == null || target == null || current.equals(target)) return;
        if (routes.size() >= MAX) routes.removeFirst();
        routes.addLast(current);
    }

    public String back() { return routes.pollLast(); }

    public String backOrHome(String current) {
        String route = back();
        if (route != null) return route;
        return "Inicio".equals(current) ? null : "Inicio";
    }

    public void clear() { routes.clear(); }
}
