package com.welneria.internal.gui.text;

import javax.swing.JTextField;

/**
 * The single-line text field used on all forms and wizard pages. Callers use only the standard
 * text field behaviour; a common type lets wrappers and validators treat every form field alike.
 */
public class ExtendedTextField extends JTextField {

    public ExtendedTextField() {
        this("");
    }

    /**
     * Callers pass a single space to give the field the height of one line of text before a value
     * is loaded.
     */
    public ExtendedTextField(String text) {
        super(text);
    }

    public ExtendedTextField(int columns) {
        super(columns);
    }
}
