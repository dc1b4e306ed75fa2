package com.install4j.gui.views.common.editing;

import com.melmedor.config.ConfigRoot;
import com.install4j.config.ProjectConfig;
import com.install4j.config.VariableResolver;
import com.install4j.config.variables.VariableDescriptor;
import com.install4j.config.variables.VariableInfo;
import com.install4j.config.variables.VariableType;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * The view that hosts a code or text editor. It knows the project and lets the user pick
 * variables to insert.
 */
public interface EditorParent {
    /**
     * The project being edited.
     */
    ConfigRoot getBaseConfig();

    /**
     * A chooser for variables of the given type, owned by the given window. By default it offers
     * the project's own and the built-in compiler variables, or the built-in installer variables, in
     * a combo box; for types without a list, a name is typed.
     */
    default VariableSelector createVariableSelector(Window owner, VariableType variableType) {
        return allowNew -> {
            List<VariableInfo> variables = new ArrayList<>();
            if (variableType == VariableType.COMPILER) {
                variables.addAll(ProjectConfig.getInstance().getCompilerVariables().getVariables());
            }
            variables.addAll(getBuiltInVariables(variableType));
            JComboBox<String> nameCombo = new JComboBox<>();
            for (VariableInfo variable : variables) {
                nameCombo.addItem(variable.getName());
            }
            nameCombo.setEditable(allowNew || variables.isEmpty());
            int option = JOptionPane.showConfirmDialog(owner, nameCombo, "Insert " + variableType.getDisplayName(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // A typed name is in the editor until Enter selects it, so OK reads the editor.
            Object selected = nameCombo.isEditable() ? nameCombo.getEditor().getItem() : nameCombo.getSelectedItem();
            String name = selected != null ? selected.toString().trim() : "";
            if (option != JOptionPane.OK_OPTION || name.isEmpty()) {
                return null;
            }
            for (VariableInfo variable : variables) {
                if (variable.getName().equals(name)) {
                    return variable;
                }
            }
            return new VariableDescriptor(name, "");
        };
    }

    private static List<? extends VariableInfo> getBuiltInVariables(VariableType variableType) {
        switch (variableType) {
            case COMPILER:
                return VariableResolver.VARIABLE_DEFINITIONS;
            case INSTALLER_RUNTIME:
                return VariableResolver.INSTALLER_VARIABLE_DEFINITIONS;
            default:
                return Collections.emptyList();
        }
    }

    @FunctionalInterface
    interface VariableSelector {
        /**
         * Shows the chooser and returns the chosen variable, or null if none was chosen. With
         * allowNew, a name that is not in the list may be entered.
         */
        VariableInfo select(boolean allowNew);
    }
}
