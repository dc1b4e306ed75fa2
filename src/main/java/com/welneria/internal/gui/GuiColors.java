package com.welneria.internal.gui;

import java.awt.Color;

/**
 * Text colours with a fixed meaning, for styled labels and renderers.
 */
public final class GuiColors {
    /**
     * Text that reports a problem, such as an unknown provider ID.
     */
    public static final Color ERROR_TEXT = new Color(0xCC, 0x22, 0x22);
    /**
     * Less important text shown next to the main text, such as a list of platforms.
     */
    public static final Color SECONDARY = new Color(0x80, 0x80, 0x80);

    private GuiColors() {
    }
}
