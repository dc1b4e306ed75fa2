package com.install4j.config.variables;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The kinds of variables that can be inserted into text: compiler variables, installer runtime
 * variables and localization keys.
 */
public enum VariableType {
    COMPILER("compiler variable", "insertCompilerVariable", "variable_compiler_16.png"),
    INSTALLER_RUNTIME("installer variable", "insertInstallerVariable", "variable_installer_16.png"),
    I18N("localization key", "insertI18nKey", "variable_i18n_16.png");

    private final String displayName;
    private final String actionName;
    private final String iconName;

    VariableType(String displayName, String actionName, String iconName) {
        this.displayName = displayName;
        this.actionName = actionName;
        this.iconName = iconName;
    }

    /**
     * Lower case, for example "compiler variable".
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name the insert action is registered under with the text editor.
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * The icon of the insert action, loaded from the resource next to this class; null if the
     * resource is missing.
     */
    public Icon getIcon() {
        URL resource = VariableType.class.getResource(iconName);
        return resource != null ? new ImageIcon(resource) : null;
    }
}
