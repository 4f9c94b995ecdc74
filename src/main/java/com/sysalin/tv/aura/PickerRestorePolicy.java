package com.sysalin.tv.aura;

import java.util.List;

/** Restores a picker to the current choice, falling back when options change. */
public final class PickerRestorePolicy {
    private PickerRestorePolicy() {}

    /**
     * Order is preferred, then remembered, then the first option. Empty options yield "".
     */
    public static String target(List<String> options, String preferred, String remembered) {
        if (preferred != null && options.contains(preferred)) return preferred;
        if (remembered != null && options.contains(remembered)) return remembered;
        return options.isEmpty() ? "" : options.get(0);
    }
}
