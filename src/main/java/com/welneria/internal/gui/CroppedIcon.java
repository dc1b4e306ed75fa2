package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangular part of another icon.
 */
public class CroppedIcon implements Icon {
    private final Icon icon;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * The part starts at (x, y) in the source icon and is width by height pixels large.
     */
    public CroppedIcon(Icon icon, int x, int y, int width, int height) {
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics clipped = g.create(x, y, width, height);
        try {
            icon.paintIcon(c, clipped, -this.x, -this.y);
        } finally {
            clipped.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
