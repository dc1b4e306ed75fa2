package com.install4j.gui.views.installer.variableinsert;

import com.install4j.config.variables.VariableInfo;
import com.install4j.config.variables.VariableType;

import java.util.Locale;

/**
 * Implemented by text areas that variables can be inserted into. It gives the text that stands
 * for a variable in that text area.
 */
public interface VariableFormatter {

    /**
     * By default a ${prefix:name} reference, e.g. ${compiler:sys.version} or
     * ${installer:sys.installationDir}. Code editors override this to insert code instead.
     */
    default String formatVariable(VariableType variableType, VariableInfo variableInfo) {
        return "${" + getPrefix(variableType) + ":" + variableInfo.getName() + "}";
    }

    private static String getPrefix(VariableType variableType) {
        switch (variableType) {
            case COMPILER:
                return "compiler";
            case INSTALLER_RUNTIME:
                return "installer";
            case I18N:
                return "i18n";
            default:
                return variableType.name().toLowerCase(Locale.ROOT);
        }
    }
}
