/*
 * Text editor that owns a VariableActionSupport for its text area. It puts the insert-variable
 * menu into the menu bar alongside the base editor's actions and removes it again with them.
 * Implementing ActionAware lets the input actions registered in VariableActionSupport's static
 * block find this support.
 */
package com.install4j.gui.views.installer.variableinsert;

import com.welneria.editor.text.EditorTextArea;
import com.welneria.editor.text.TextEditor;
import com.welneria.internal.gui.actionbar.ActionMenuBar;
import com.install4j.config.variables.VariableType;
import com.install4j.gui.views.common.editing.EditorParent;

import java.util.Set;

public class ActionAwareEditor extends TextEditor implements ActionAware {

    private VariableActionSupport actionSupport;

    public ActionAwareEditor(EditorTextArea textComponent, EditorParent installerParent,
                             Set<VariableType> variableTypes) {
        super(textComponent);
        // The support is built on the same text area the editor wraps.
        actionSupport = new VariableActionSupport(textComponent, installerParent, variableTypes);
    }

    @Override
    public VariableActionSupport getActionSupport() {
        return actionSupport;
    }

    @Override
    public void addActions(ActionMenuBar menuBar) {
        super.addActions(menuBar);
        actionSupport.addToMenu(menuBar);
    }

    @Override
    public void removeActions(ActionMenuBar menuBar) {
        super.removeActions(menuBar);
        actionSupport.removeFromMenu(menuBar);
    }
}
