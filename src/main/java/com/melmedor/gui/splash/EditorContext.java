package com.melmedor.gui.splash;

import com.melmedor.wizard.components.TextFieldWrapper;

import java.awt.Window;

/**
 * What the splash text line editors need from the view that shows them.
 */
public interface EditorContext {
    /**
     * The owner of the dialogs the editors open.
     */
    Window getParentWindow();

    TextFieldWrapper getTextFieldDecorator();
}
