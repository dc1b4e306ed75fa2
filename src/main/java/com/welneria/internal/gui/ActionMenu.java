package com.welneria.internal.gui;

import javax.swing.JMenu;

/**
 * A menu whose entries are added as actions; each entry takes its text, icon, tool tip and
 * enabled state from its action.
 */
public class ActionMenu extends JMenu {
    public ActionMenu(String text) {
        super(text);
    }
}
