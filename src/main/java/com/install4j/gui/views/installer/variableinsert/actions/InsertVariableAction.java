/*
 * Text-area action that asks the user for a variable of one type and inserts it, formatted by the
 * text area, in place of the selection or at the caret. The public constructor derives the label,
 * icon and component name from the variable type. The protected one lets subclasses supply their
 * own and override showVariableDialog to pick the value differently.
 */
package com.install4j.gui.views.installer.variableinsert.actions;

import com.welneria.editor.text.EditorTextArea;
import com.welneria.editor.text.actions.TextAreaAction;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.variables.VariableInfo;
import com.install4j.config.variables.VariableType;
import com.install4j.gui.views.common.editing.EditorParent;
import com.install4j.gui.views.installer.variableinsert.VariableFormatter;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class InsertVariableAction extends TextAreaAction<EditorTextArea> {
    private VariableType variable;
    private EditorParent parentPanel;

    public InsertVariableAction(EditorTextArea editorTextArea, VariableType variable, EditorParent parentPanel) {
        this(editorTextArea, variable, parentPanel, "Insert " + StringUtil.toTitle(variable.getDisplayName()), variable.getIcon(), variable.name());
    }

    protected InsertVariableAction(EditorTextArea editorTextArea, VariableType variable, EditorParent parentPanel, String text, Icon icon, String componentName) {
        super(editorTextArea);
        this.variable = variable;
        this.parentPanel = parentPanel;
        putValue(NAME, text);
        putValue(SMALL_ICON, icon);
        putValue("componentName", componentName);
    }

    public VariableType getVariable() {
        return variable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        VariableInfo variableInfo = showVariableDialog();
        if (variableInfo != null) {
            EditorTextArea editorTextArea = getTextArea();
            // start is the selection end, or the caret when nothing is selected, and the caret
            // then moves to start + inserted length − selected length. For a 5-character selection
            // ending at 15 and a 4-character variable, 15 + 4 − 5 = 14, the end of the inserted
            // text.
            int start = editorTextArea.getSelectionModel().hasSelection() ? editorTextArea.getSelectionEnd() : editorTextArea.getCaretPosition();
            String selectedText = editorTextArea.getSelectedText();
            int selEnd = selectedText == null ? 0 : selectedText.length();
            // The text area must implement VariableFormatter, since it is cast to it here.
            String varString = ((VariableFormatter) getTextArea()).formatVariable(variable, variableInfo);
            editorTextArea.setSelectedText(varString);
            editorTextArea.setCaretPosition(start + varString.length() - selEnd);
            editorTextArea.requestFocus();
        }
    }

    protected VariableInfo showVariableDialog() {
        final Window window = (Window)SwingUtilities.getAncestorOfClass(Window.class, getTextArea());
        // The selector is parented to the window holding the text area; a null result leaves the
        // text untouched.
        return parentPanel.createVariableSelector(window, variable).select(false);
    }

    @Override
    protected String getActionName() {
        return variable.getActionName();
    }



}
