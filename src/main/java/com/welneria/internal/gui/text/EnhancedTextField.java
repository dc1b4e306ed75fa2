package com.welneria.internal.gui.text;

/**
 * The extended text field under the name the splash text editor uses.
 */
public class EnhancedTextField extends ExtendedTextField {
    public EnhancedTextField() {
    }

    public EnhancedTextField(String text) {
        super(text);
    }
}
