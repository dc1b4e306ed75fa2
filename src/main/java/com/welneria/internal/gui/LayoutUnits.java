package com.welneria.internal.gui;

/**
 * Horizontal gaps in pixels, for MigLayout constraints such as "gapleft " + GAP.
 */
public final class LayoutUnits {
    /**
     * Indents an option below the check box or radio button it depends on.
     */
    public static final int GAP = 20;
    /**
     * A further indent for a second level of dependent options.
     */
    public static final int EXTRA_INDENT = 20;

    private LayoutUnits() {
    }
}
