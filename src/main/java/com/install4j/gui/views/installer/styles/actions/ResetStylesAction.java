/*
 * Swing action that asks the StyleEditor it was built with to reset the project's styles to their
 * defaults; its label, tooltip and icon are set once, in the constructor.
 */
package com.install4j.gui.views.installer.styles.actions;

import com.welneria.internal.gui.BaseAction;
import com.install4j.DialogUtil;
import com.install4j.gui.views.installer.styles.StyleEditor;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ResetStylesAction extends BaseAction {

    /**
     * Loaded once per class and shared by every instance.
     */
    private final static Icon resetIcon = DialogUtil.loadIcon("reset_16.png");
    private StyleEditor panel;

    public ResetStylesAction(StyleEditor panel) {
        this.panel = panel;

        putValue(NAME, "Reset Styles To Default");
        putValue(SHORT_DESCRIPTION, "Reset the styles in this project to their default");
        putValue(SMALL_ICON, resetIcon);
    }

    /**
     * Ignores the event and hands the whole reset to the editor.
     */
    public void actionPerformed(ActionEvent e) {
        panel.resetToDefaults();
    }
}
