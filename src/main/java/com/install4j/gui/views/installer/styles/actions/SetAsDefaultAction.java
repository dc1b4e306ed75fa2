/*
 * Swing action that calls setAsDefault on the StyleEditor it was built with; its label, icon and
 * keyboard shortcut are set once, in the constructor.
 */
package com.install4j.gui.views.installer.styles.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.GuiUtil;
import com.install4j.DialogUtil;
import com.install4j.gui.views.installer.styles.StyleEditor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SetAsDefaultAction extends BaseAction {
    /**
     * Public so other code can show the same label text.
     */
    public static final String SET_AS_DEFAULT_LABEL = "Set As Default";

    /**
     * D combined with GuiUtil.MENU_SHORTCUT_MASK and Alt, OR-ed into one modifier mask; static, so
     * every instance shares it.
     */
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, GuiUtil.MENU_SHORTCUT_MASK | KeyEvent.ALT_MASK);
    private static final Icon defaultIcon = DialogUtil.loadIcon("default_16.png");
    private StyleEditor panel;

    public SetAsDefaultAction(StyleEditor panel) {
        this.panel = panel;

        putValue(NAME, SET_AS_DEFAULT_LABEL);
        putValue(SMALL_ICON, defaultIcon);
        putValue(ACCELERATOR_KEY, acceleratorKey);
    }

    public void actionPerformed(ActionEvent e) {
        panel.setAsDefault();
    }
}
