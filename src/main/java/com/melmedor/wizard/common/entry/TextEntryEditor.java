/*
 * Builds a one-row form of a "Name:" label and a text field wrapped by the dialog's field
 * decorator, with the help text below it. The constructor adds nothing, so setupComponents must
 * run before the panel is shown. reset clears the field, and checkInput passes it to checkNotEmpty
 * with the wording "a name".
 */
package com.melmedor.wizard.common.entry;

import com.welneria.internal.gui.TextLabel;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Entry panel for one name typed into a text field. Subclasses read and write the name.
 */
public abstract class TextEntryEditor extends EntryPanel {
    private final String helpText;
    private final JTextField textField = new JTextField();

    protected TextEntryEditor(String helpText) {
        this.helpText = helpText;
    }

    public JTextField getTextField() {
        return textField;
    }

    @Override
    public void setupComponents(EntryDialog entryDialog) {
        // The layout has two columns and wraps, so the label and the growing field share one row.
        // "newline para" puts the help on its own row after a paragraph gap, spanning both
        // columns.
        setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        add(new JLabel("Name:"));
        add(entryDialog.getFieldDecorator().decorate(textField), "growx");
        add(new TextLabel(helpText), "newline para, spanx, growx, w 100");
    }

    @Override
    public void reset() {
        textField.setText("");
    }

    @Override
    public boolean checkInput() {
        return checkNotEmpty(textField, "a name");
    }
}
