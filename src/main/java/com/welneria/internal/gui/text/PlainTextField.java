package com.welneria.internal.gui.text;

/**
 * The extended text field under the name the settings and wizard pages use for plain entries.
 */
public class PlainTextField extends ExtendedTextField {
    public PlainTextField() {
    }

    public PlainTextField(String text) {
        super(text);
    }
}
