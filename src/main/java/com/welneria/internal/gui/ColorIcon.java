package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A colour swatch: a rectangle filled with one colour inside a one-pixel border of another.
 */
public class ColorIcon implements Icon {
    private static final int DEFAULT_SIZE = 16;

    private Color color;
    private final Color borderColor;
    private int iconWidth = DEFAULT_SIZE;
    private int iconHeight = DEFAULT_SIZE;

    public ColorIcon(Color color, Color borderColor) {
        this.color = color;
        this.borderColor = borderColor;
    }

    public Color getColor() {
        return color;
    }

    /**
     * The component showing the icon has to be repainted to show the new colour.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, iconWidth, iconHeight);
        g.setColor(borderColor);
        g.drawRect(x, y, iconWidth - 1, iconHeight - 1);
    }

    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return iconHeight;
    }
}
