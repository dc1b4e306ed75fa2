package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Shared small icons. No image files ship with the toolkit, so every icon is painted in code:
 * blank 16x16 placeholders that keep rows and buttons aligned, except {@link #POPUP}, which draws
 * the drop-down arrow a text-less popup button needs to be recognisable.
 */
public final class Icons {
    public static final Icon FOLDER_CLOSED = new BlankIcon();
    public static final Icon FOLDER_OPEN = new BlankIcon();
    public static final Icon JDK_RELEASE = new BlankIcon();
    public static final Icon ICON_LEAF = new BlankIcon();
    public static final Icon ICON_EMPTY = new BlankIcon();
    public static final Icon POPUP = new ArrowIcon();

    private static final int SIZE = 16;

    private Icons() {
    }

    private static class BlankIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }

    /**
     * A small downward triangle in the component's text colour, or the disabled text colour when
     * the component is disabled.
     */
    private static class ArrowIcon extends BlankIcon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean enabled = c == null || c.isEnabled();
                Color color = enabled ? (c != null ? c.getForeground() : null) : UIManager.getColor("Label.disabledForeground");
                g2.setColor(color != null ? color : Color.DARK_GRAY);
                Polygon arrow = new Polygon();
                arrow.addPoint(x + 4, y + 6);
                arrow.addPoint(x + 12, y + 6);
                arrow.addPoint(x + 8, y + 11);
                g2.fillPolygon(arrow);
            } finally {
                g2.dispose();
            }
        }
    }
}
