package com.welneria.internal.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import com.welneria.internal.util.Preferences;

/**
 * Stores on/off preferences from toggle commands: a check box, toggle button or check box menu
 * item whose action command is a preference key sets that preference to its selection state.
 * Subclasses decide where the preferences live.
 */
public abstract class BaseActionHandler implements ActionListener {
    protected abstract Preferences getPreferences();

    protected abstract void setPreferences(Preferences preferences);

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String key = e.getActionCommand();
        if (key == null || !isToggle(source)) {
            return;
        }
        Preferences preferences = getPreferences();
        preferences.setBoolean(key, ((AbstractButton) source).isSelected());
        setPreferences(preferences);
    }

    private static boolean isToggle(Object source) {
        return source instanceof JToggleButton || source instanceof JCheckBoxMenuItem || source instanceof JRadioButtonMenuItem;
    }
}
