package com.welneria.internal.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane for trees and lists whose mouse wheel and arrow buttons move by a text row
 * instead of a single pixel.
 */
public class ScrollPaneWrapper extends JScrollPane {
    private static final int UNIT_INCREMENT = 16;

    public ScrollPaneWrapper(Component view) {
        super(view);
        getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
        getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
    }
}
