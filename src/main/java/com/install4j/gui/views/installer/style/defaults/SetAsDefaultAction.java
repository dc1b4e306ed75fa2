/*
 * Swing action that makes the style selected in a standalone style view its default. The
 * constructor sets the label, tooltip, icon and keyboard shortcut, and triggering the action hands
 * the work to the view.
 */
package com.install4j.gui.views.installer.style.defaults;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.GuiUtil;
import com.install4j.DialogUtil;
import com.install4j.gui.views.installer.style.StandaloneStyleView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SetAsDefaultAction extends BaseAction {
    public static final String NAME = "Set As Default";
    /**
     * The char 'D' widens to int, so this calls the key-code overload and matches KeyEvent.VK_D,
     * combined with the menu shortcut mask plus Alt.
     */
    private static final KeyStroke ACCELERATOR_KEY = KeyStroke.getKeyStroke('D', GuiUtil.MENU_SHORTCUT_MASK | InputEvent.ALT_DOWN_MASK);
    private static final Icon ICON = DialogUtil.loadIcon("default_16.png");

    /**
     * The view whose selection the action applies to, set once in the constructor.
     */
    private StandaloneStyleView style;

    public SetAsDefaultAction(StandaloneStyleView style) {
        this.style = style;
        putValue(Action.NAME, NAME);
        putValue(Action.SHORT_DESCRIPTION, "Set a selected standalone style as the default style");
        putValue(Action.SMALL_ICON, ICON);
        putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Whatever is selected is read by the view itself, not passed in from the event.
        style.setSelectedAsDefault();
    }

}
