/*
 * Fixed table of services: names and base addresses share an index, the id, and a null slot marks
 * an id that does not exist.
 */
package com.sysalin.tv.aura;

public final class AuraServices {
    private static final String[] NAMES = {"AURA PLUS", "AURA", null, "AURA"};
    private static final String[] HOSTS = {"https://service-one.example:443", "http://service-two.example:2095", null, "https://service-three.example"};

    private AuraServices() {
    }

    /**
     * Requires an in-range id with a name, so 2 and negative ids are invalid.
     */
    public static boolean valid(int id) {
        return id >= 0 && id < NAMES.length && NAMES[id] != null;
    }

    public static String name(int id) {
        if (!valid(id))
            throw new IllegalArgumentException("Servicio inválido");
        return NAMES[id];
    }

    public static String base(int id) {
        if (!valid(id))
            throw new IllegalArgumentException("Servicio inválido");
        return HOSTS[id];
    }

    /**
     * Lists the valid ids in display order, 1 before 0.
     */
    public static int[] ids() {
        return new int[] {1, 0, 3};
    }

    // El servicio 3 no se muestra, aunque sigue disponible en ids().
    public static int[] visibleIds() {
        return new int[] {1, 0};
    }

    /**
     * Only ids 0 and 1 report a bundled guide.
     */
    public static boolean bundledGuide(int id) {
        return id == 0 || id == 1;
    }
}
