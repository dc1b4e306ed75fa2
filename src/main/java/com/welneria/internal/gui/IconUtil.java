package com.welneria.internal.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Derived icons.
 */
public final class IconUtil {
    private IconUtil() {
    }

    /**
     * The grayed-out form of the icon that the look and feel uses for disabled components, or a
     * gray-filtered copy when the look and feel has none.
     */
    public static Icon createDisabledIcon(Icon icon, JComponent component) {
        if (icon == null) {
            return null;
        }
        Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(component, icon);
        if (disabled != null) {
            return disabled;
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(component, g, 0, 0);
        } finally {
            g.dispose();
        }
        return new ImageIcon(GrayFilter.createDisabledImage(image));
    }
}
