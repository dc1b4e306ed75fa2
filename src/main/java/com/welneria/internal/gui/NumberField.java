/*
 * Restricts a text field's content to decimal digits, plus '.' and '_' when allowed, by installing
 * a document filter that strips every other character from inserted or replacing text before it
 * reaches the document. The two flags are read at each edit, so changing them affects only later
 * input, not text already present.
 */
package com.welneria.internal.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only digits, and optionally '.' and '_' so that versions such as
 * 1.8.0_202 can be typed. Rejected characters are dropped from typed or pasted text.
 */
public class NumberField extends JTextField {
    private boolean decimalPointAllowed;
    private boolean underscoreAllowed;

    public NumberField(int columns) {
        super(columns);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                super.insertString(fb, offset, filter(text), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, filter(text), attrs);
            }
        });
    }

    public void setDecimalPointAllowed(boolean decimalPointAllowed) {
        this.decimalPointAllowed = decimalPointAllowed;
    }

    public void setUnderscoreAllowed(boolean underscoreAllowed) {
        this.underscoreAllowed = underscoreAllowed;
    }

    private String filter(String text) {
        // Null passes through unchanged, so the superclass handles it just as it would without a
        // filter.
        if (text == null) {
            return null;
        }
        StringBuilder accepted = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // With only '.' allowed, pasting "1.8.0_202" yields "1.8.0202".
            if ((c >= '0' && c <= '9') || (c == '.' && decimalPointAllowed) || (c == '_' && underscoreAllowed)) {
                accepted.append(c);
            }
        }
        return accepted.toString();
    }
}
