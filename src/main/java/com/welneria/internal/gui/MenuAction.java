package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;

/**
 * An action that stands for a submenu: in a menu bar the menu itself is shown, and performing
 * the action from a button pops the menu's entries up below that button.
 */
public abstract class MenuAction extends BaseAction {
    private JMenu menu;

    /**
     * A mnemonic of 0 means none.
     */
    protected void setMenu(JMenu menu, int mnemonic) {
        this.menu = menu;
        if (mnemonic != 0) {
            menu.setMnemonic(mnemonic);
            putValue(MNEMONIC_KEY, mnemonic);
        }
    }

    public JMenu getMenu() {
        return menu;
    }

    /**
     * Whether a tool bar should offer a button for this action.
     */
    protected boolean isVisibleInToolbar() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (menu != null && e.getSource() instanceof Component) {
            Component source = (Component) e.getSource();
            menu.getPopupMenu().show(source, 0, source.getHeight());
        }
    }
}
