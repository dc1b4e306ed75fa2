/*
 * Menu action offering one insert action per configured variable type, plus an extra compiler-type
 * action that inserts the contents of a text file. The actions are built once in the constructor
 * and shared by every menu that createMenu returns. getActionsByType exposes them by type for the
 * input actions registered elsewhere.
 */
package com.install4j.gui.views.installer.variableinsert.actions;

import com.welneria.editor.text.EditorTextArea;
import com.welneria.internal.gui.ActionMenu;
import com.welneria.internal.gui.MenuAction;
import com.install4j.DialogUtil;
import com.install4j.config.Project;
import com.install4j.config.variables.VariableInfo;
import com.install4j.config.variables.VariableType;
import com.install4j.gui.views.common.editing.EditorParent;
import com.install4j.gui.views.common.editing.TextFileVariables;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenu;

public class InsertVariableMenu extends MenuAction {

    /**
     * These three types form an unmodifiable set, and VariableActionSupport registers input
     * actions for exactly these.
     */
    public static final Set<VariableType> defaultVariableTypes =
            Collections.unmodifiableSet(EnumSet.of(VariableType.COMPILER, VariableType.INSTALLER_RUNTIME, VariableType.I18N));

    public static final String TEXT_FILE_KEY = "textFile";

    private static final Icon MENU_ICON_16 = DialogUtil.loadIcon("variable_popup_16.png");
    private static final Icon MENU_ICON_24 = DialogUtil.loadIcon("variable_popup_24.png");

    /**
     * An EnumMap iterates in the enum's declaration order, which fixes the order of the menu items
     * regardless of the order of the given set.
     */
    private EnumMap<VariableType, InsertVariableAction> actionsByType = new EnumMap<VariableType, InsertVariableAction>(VariableType.class);

    private InsertVariableAction textFileAction;

    public InsertVariableMenu(final EditorTextArea editorTextArea, final EditorParent installerParent, Set<VariableType> variableTypes) {
        for (final VariableType v : variableTypes) {
            actionsByType.put(v, new InsertVariableAction(editorTextArea, v, installerParent));
            if (v == VariableType.COMPILER) {
                // Created only when COMPILER is among the given types; it reuses the compiler type
                // but picks a text file instead of showing the variable selector.
                textFileAction = new InsertVariableAction(editorTextArea, v, installerParent, "Insert Contents Of Text File",
                        TextFileVariables.TEXT_FILE_ICON, TEXT_FILE_KEY) {
                    @Override
                    protected VariableInfo showVariableDialog() {
                        return TextFileVariables.selectTextFile((Project) installerParent.getBaseConfig());
                    }
                };
            }
        }

        // The menu is built only after the loop has filled actionsByType and textFileAction.
        setMenu(createMenu(), 0);

        putValue(NAME, "Insert Variable");
        putValue(SHORT_DESCRIPTION, "Insert an installer runtime variable, a compiler variable or an I18N message into the code editor");
        putValue(SMALL_ICON, MENU_ICON_16);
        putValue("largeIcon", MENU_ICON_24);
        putValue("toolbarText", new String[] {"Insert", "Variable"});
        putValue("buttonGroupTag", "editor");
    }

    public EnumMap<VariableType, InsertVariableAction> getActionsByType() {
        return actionsByType;
    }

    @Override
    protected boolean isVisibleInToolbar() {
        return false;
    }

    public JMenu createMenu() {
        final ActionMenu menu = new ActionMenu("Insert Variable");
        menu.setIcon(MENU_ICON_16);
        for (final InsertVariableAction action : actionsByType.values()) {
            menu.add(action);
            if (action.getVariable() == VariableType.COMPILER) {
                // The text-file item directly follows the compiler item. Both exist only when
                // COMPILER was given, so no null action is added.
                menu.add(textFileAction);
            }
        }
        return menu;
    }
}
