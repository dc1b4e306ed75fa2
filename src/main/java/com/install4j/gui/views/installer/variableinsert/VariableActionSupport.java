/*
 * Holds one InsertVariableMenu for a text area and adds it to an action menu bar or tool bar. A
 * static block registers an input action for each default variable type. Each such action is
 * resolved from the text area it is invoked on, by asking that area's editor for its support and
 * taking the matching insert action.
 */
package com.install4j.gui.views.installer.variableinsert;

import com.welneria.editor.text.EditorTextArea;
import com.welneria.editor.text.actions.TextAreaActionFactory;
import com.welneria.internal.gui.actionbar.ActionMenuBar;
import com.welneria.internal.gui.actionbar.ActionToolBar;
import com.install4j.config.variables.VariableType;
import com.install4j.gui.views.common.editing.EditorParent;
import com.install4j.gui.views.installer.variableinsert.actions.InsertVariableMenu;
import com.jidesoft.editor.action.InputHandler;

import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;

public class VariableActionSupport {
    private InsertVariableMenu insertMenu;
    private JMenu addedMenu;

    static {
        // The input actions are resolved for the text area they are invoked on
        for (final VariableType type : InsertVariableMenu.defaultVariableTypes) {
            InputHandler.addAction(type.getActionName(), new TextAreaActionFactory<EditorTextArea>(EditorTextArea.class) {
                @Override
                protected Action createAction(EditorTextArea textComponent) {
                    // The cast requires the text area's editor to implement ActionAware. If the
                    // support's menu was built without this type, the EnumMap lookup returns null.
                    ActionAware actionAware = (ActionAware)textComponent.getEditor();
                    VariableActionSupport actionSupport = actionAware.getActionSupport();
                    return actionSupport.getInsertMenu().getActionsByType().get(type);
                }
            });
        }
    }

    public VariableActionSupport(EditorTextArea editorTextArea, EditorParent installerParent, Set<VariableType> variableTypes) {
        insertMenu = new InsertVariableMenu(editorTextArea, installerParent, variableTypes);
    }

    public InsertVariableMenu getInsertMenu() {
        return insertMenu;
    }

    public void addToMenu(ActionMenuBar menu) {
        menu.addGroup(ActionMenuBar.DEFAULT_GROUP);
        // A new JMenu is created on each call and remembered, so removeFromMenu removes the one
        // added last.
        addedMenu = insertMenu.createMenu();
        menu.addMenu(addedMenu, ActionMenuBar.DEFAULT_GROUP);
    }

    public void removeFromMenu(ActionMenuBar menu) {
        menu.removeMenu(addedMenu);
    }

    public void addToToolbar(ActionToolBar toolBar) {
        toolBar.addGroup(ActionToolBar.DEFAULT_GROUP);
        // The InsertVariableMenu action itself goes on the tool bar, not the separate JMenu.
        toolBar.addAction(insertMenu, ActionToolBar.DEFAULT_GROUP);
    }

}
