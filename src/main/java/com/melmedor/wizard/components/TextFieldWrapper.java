package com.melmedor.wizard.components;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Puts a text field into the component that is added to a form in its place, for example with a
 * button that inserts variables. The window or view that owns the form implements it.
 */
public interface TextFieldWrapper {

    /**
     * @param fileMode whether the field holds a file path
     */
    JComponent decorate(JTextField textField, boolean fileMode);

    default JComponent decorate(JTextField textField) {
        return decorate(textField, false);
    }
}
