package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JLayeredPane;

/**
 * A layered pane in which every child covers the whole pane (inside its insets), so content on
 * a higher layer lies exactly over the content below, for example markers over an image.
 */
public class OverlayPane extends JLayeredPane {
    @Override
    public void doLayout() {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        for (Component child : getComponents()) {
            child.setBounds(insets.left, insets.top, width, height);
        }
    }
}
