package com.sysalin.tv.aura;

/**
 * Holds one back target per owner. go() tries the targets that hold focus, lower depth first. Ties
 * keep registration order, because LinkedHashMap order is kept and the sort is stable.
 */
public final class BackTargetRegistry {
    private static final class Target {
        final int depth;
        final boolean focused;
        final java.util.function.BooleanSupplier jump;

        Target(int depth, boolean focused, java.util.function.BooleanSupplier jump) {
            this.depth = depth;
            this.focused = focused;
            this.jump = jump;
        }
    }

    private final java.util.Map<Object, Target> targets = new java.util.LinkedHashMap<>();
    private Object pending;

    /**
     * An inactive owner that is not registered yet is ignored. Re-registering an owner replaces
     * its target but keeps its original map position.
     */
    public void focus(Object owner, boolean active, int depth, java.util.function.BooleanSupplier jump) {
        if (!active && !targets.containsKey(owner)) return;
        targets.put(owner, new Target(depth, active, jump));
    }

    public void remove(Object owner) {
        targets.remove(owner);
        end(owner);
    }

    // Acepta el retroceso mientras el destino real se calcula o ejecuta.
    public void begin(Object owner) {
        pending = owner;
    }

    public void end(Object owner) {
        // Only the owner that called begin() can clear the pending state.
        if (pending == owner) pending = null;
    }

    public boolean go() {
        // While a jump is pending, back is consumed without running any target.
        if (pending != null) return true;
        java.util.List<Target> ordered = new java.util.ArrayList<>(targets.values());
        ordered.sort(java.util.Comparator.comparing((Target target) -> !target.focused)
                .thenComparingInt(target -> target.depth));
        // Stops at the first focused target whose jump reports success; a list without focus is left as it is.
        for (Target target : ordered) if (target.focused && target.jump.getAsBoolean()) return true;
        return false;
    }
}
