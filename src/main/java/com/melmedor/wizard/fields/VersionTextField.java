/*
 * Passes every insert and replace through one check on the whole text the edit would produce. The
 * edit is applied only if that text starts with "$" or holds nothing but digits, dots and
 * underscores. Partial input like "11." therefore passes, while "1a" is dropped.
 */
package com.melmedor.wizard.fields;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * A text field for a version number like 1.8 or 11.0.2. It takes only digits, dots and
 * underscores, unless the text is a variable reference starting with "${".
 */
public class VersionTextField extends JTextField {

    public VersionTextField() {
        super(10);
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                // An insert is sent through replace with a length of zero, so typing and pasting
                // meet the same check.
                replace(fb, offset, 0, text, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String current = fb.getDocument().getText(0, fb.getDocument().getLength());
                // A null text counts as a plain deletion. Example: with "1.8", replacing "8"
                // (offset 2, length 1) with "11" gives "1." + "11" + "" = "1.11", which is
                // accepted.
                String result = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
                // A rejected edit leaves the document unchanged. An empty result matches the
                // pattern, so clearing the field is allowed.
                if (result.startsWith("$") || result.matches("[0-9._]*")) {
                    super.replace(fb, offset, length, text, attrs);
                }
            }
        });
        // The filter sits on this PlainDocument, so giving the field another document later would
        // drop it.
        setDocument(document);
    }
}
