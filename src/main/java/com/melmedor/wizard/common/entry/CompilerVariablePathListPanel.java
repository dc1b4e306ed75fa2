package com.melmedor.wizard.common.entry;

import com.melmedor.wizard.components.TextFieldWrapper;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The fields of a path list read from a compiler variable: the variable's name and the separator
 * between the paths. Two columns, so that callers can add more labeled rows below.
 */
public class CompilerVariablePathListPanel extends JPanel {
    private final JTextField variableField = new JTextField();
    private final JTextField separatorField = new JTextField(5);
    private final TextFieldChecker checker;

    /**
     * Checks a field and tells the user what is missing; returns false if it is not filled in.
     */
    @FunctionalInterface
    public interface TextFieldChecker {
        boolean checkTextField(JTextField field, String what);
    }

    public CompilerVariablePathListPanel(TextFieldWrapper fieldDecorator, TextFieldChecker checker) {
        super(new MigLayout("insets 0, wrap", "[][grow]"));
        this.checker = checker;
        add(new JLabel("Compiler variable:"));
        add(fieldDecorator.decorate(variableField), "growx");
        add(new JLabel("Separator:"));
        add(separatorField);
    }

    public void clear() {
        variableField.setText("");
        separatorField.setText("");
    }

    public boolean isInputValid() {
        return checker.checkTextField(variableField, "the name of a compiler variable")
                && checker.checkTextField(separatorField, "a separator");
    }

    public String getCompilerVariable() {
        return variableField.getText().trim();
    }

    public void setCompilerVariable(String name) {
        variableField.setText(name);
    }

    /**
     * Not trimmed, since the separator may be a space.
     */
    public String getSeparator() {
        return separatorField.getText();
    }

    public void setSeparator(String separator) {
        separatorField.setText(separator);
    }
}
