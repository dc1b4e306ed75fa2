/*
 * Lets static text-area actions reach an editor's VariableActionSupport.
 */
package com.install4j.gui.views.installer.variableinsert;

public interface ActionAware {
    VariableActionSupport getActionSupport();
}
