package com.install4j.gui.views.installer.screens;

import com.install4j.DialogUtil;

import javax.swing.Icon;

public class ScreenIcons {
    /**
     * Shown for screens whose bean info has no icon of its own.
     */
    public static final Icon DEFAULT = DialogUtil.loadIcon("screen_16.png");

    private ScreenIcons() {
    }
}
