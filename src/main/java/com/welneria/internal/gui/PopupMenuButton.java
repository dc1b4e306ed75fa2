package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens a popup menu below itself. It is also an action listener, so the same
 * menu can be attached to another button: the menu then opens below whichever button was
 * pressed.
 */
public class PopupMenuButton extends JButton implements ActionListener {
    private final JPopupMenu menu;

    public PopupMenuButton(String text, Icon icon, JPopupMenu menu) {
        super(text, icon);
        this.menu = menu;
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component source = e.getSource() instanceof Component ? (Component) e.getSource() : this;
        menu.show(source, 0, source.getHeight());
    }
}
