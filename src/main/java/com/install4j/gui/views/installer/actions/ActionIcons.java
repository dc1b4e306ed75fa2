package com.install4j.gui.views.installer.actions;

import com.install4j.DialogUtil;

import javax.swing.Icon;

public class ActionIcons {
    /**
     * Shown for actions whose bean info has no icon of its own.
     */
    public static final Icon DEFAULT = DialogUtil.loadIcon("action_16.png");

    private ActionIcons() {
    }
}
