package com.welneria.internal.gui.sidebar;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints an icon centred at the bottom of a sidebar, behind the sidebar's entries.
 */
public class SidebarDecorator {
    private final Icon icon;
    private final int width;

    /**
     * @param width the sidebar width the icon is centred in
     */
    public SidebarDecorator(Icon icon, int width) {
        this.icon = icon;
        this.width = width;
    }

    public void paint(Component sidebar, Graphics g) {
        int x = Math.max(0, (width - icon.getIconWidth()) / 2);
        int y = sidebar.getHeight() - icon.getIconHeight();
        icon.paintIcon(sidebar, g, x, y);
    }
}
