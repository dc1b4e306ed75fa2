package com.install4j.gui.views.installer.formcomponents;

import com.install4j.DialogUtil;

import javax.swing.Icon;

public class FormComponentIcons {
    /**
     * Shown for form components whose bean info has no icon of its own.
     */
    public static final Icon DEFAULT = DialogUtil.loadIcon("form_component_16.png");

    private FormComponentIcons() {
    }
}
