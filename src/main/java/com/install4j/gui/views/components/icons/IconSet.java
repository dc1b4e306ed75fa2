/*
 * Draws short text as a 16 by 16 pixel icon in the look and feel's label font and colors, so a
 * marker such as the variable selector needs no image file.
 */
package com.install4j.gui.views.components.icons;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icons of the settings editors that are drawn rather than loaded.
 */
public final class IconSet {
    /**
     * The button that inserts a compiler variable into a text field.
     */
    public static final Icon VARIABLE_SELECTOR = new TextIcon("${}");

    private IconSet() {
    }

    private static class TextIcon implements Icon {
        private static final int SIZE = 16;
        private final String text;

        TextIcon(String text) {
            this.text = text;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the graphics so that the hint, font and color set below do not
            // leak to the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font font = UIManager.getFont("Label.font");
            g2.setFont(font.deriveFont(Font.BOLD, 10f));
            g2.setColor(c != null && !c.isEnabled() ? UIManager.getColor("Label.disabledForeground") : UIManager.getColor("Label.foreground"));
            int width = g2.getFontMetrics().stringWidth(text);
            // Centers the text horizontally, with its baseline 4 pixels above the bottom. For text
            // 12 pixels wide, x gains (16 - 12) / 2 = 2. Text wider than 16 pixels gives a
            // negative offset and overhangs both sides.
            g2.drawString(text, x + (SIZE - width) / 2, y + SIZE - 4);
            g2.dispose();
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
}
