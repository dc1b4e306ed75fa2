package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Several icons side by side, left to right, with a small gap, vertically centred. The icons can
 * be replaced at any time, so one instance can serve every cell of a renderer.
 */
public class CompositeIcon implements Icon {
    private static final int GAP = 2;

    private Icon[] icons = new Icon[0];

    /**
     * Null icons are skipped.
     */
    public void setIcons(Icon... icons) {
        this.icons = icons.clone();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int height = getIconHeight();
        int left = x;
        for (Icon icon : icons) {
            if (icon != null) {
                icon.paintIcon(c, g, left, y + (height - icon.getIconHeight()) / 2);
                left += icon.getIconWidth() + GAP;
            }
        }
    }

    @Override
    public int getIconWidth() {
        int width = 0;
        int count = 0;
        for (Icon icon : icons) {
            if (icon != null) {
                width += icon.getIconWidth();
                count++;
            }
        }
        return count == 0 ? 0 : width + (count - 1) * GAP;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : icons) {
            if (icon != null) {
                height = Math.max(height, icon.getIconHeight());
            }
        }
        return height;
    }
}
