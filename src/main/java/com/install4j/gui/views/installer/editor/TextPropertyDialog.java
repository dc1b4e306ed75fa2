/*
 * Lets the user edit a text in a modal window and hands it back only when it is confirmed. The
 * constructor fills a variable-aware text area and wraps it in an editor that adds its insert
 * actions to the menu bar. It also adds a menu that inserts a chosen component ID in quotes.
 * showDialog clears the accepted flag and blocks in setVisible until the OK or Cancel handler
 * hides the window. It then reads the flag, which only the OK handler sets.
 */
package com.install4j.gui.views.installer.editor;

import com.welneria.editor.text.EditorTextArea;
import com.welneria.internal.gui.actionbar.ActionMenuBar;
import com.install4j.config.IdentifiableConfig;
import com.install4j.gui.views.installer.configtree.InstallerEditor;
import com.install4j.gui.views.installer.idselector.IdSelectorDialog;
import com.install4j.gui.views.installer.variableinsert.ActionAwareEditor;
import com.install4j.gui.views.installer.variableinsert.VariableFormatter;
import com.install4j.gui.views.installer.variableinsert.actions.InsertVariableMenu;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Modal editor for a text property of an installer config. Its menus insert variable references
 * and the quoted ID of a configuration component at the caret.
 */
public class TextPropertyDialog extends JDialog {
    private final VariableTextArea textArea = new VariableTextArea();
    private boolean accepted;

    public TextPropertyDialog(InstallerEditor installerEditor, String title, String text) {
        // The installer editor's window is the owner, and the dialog is application modal, so
        // setVisible in showDialog blocks until the window is hidden.
        super(SwingUtilities.getWindowAncestor(installerEditor), title, ModalityType.APPLICATION_MODAL);
        textArea.setText(text);
        ActionAwareEditor editor = new ActionAwareEditor(textArea, installerEditor, InsertVariableMenu.defaultVariableTypes);
        ActionMenuBar menuBar = new ActionMenuBar();
        editor.addActions(menuBar);
        JMenu idMenu = new JMenu("Insert ID");
        idMenu.add("Insert ID...").addActionListener(e -> {
            // A null result means nothing was chosen and leaves the text unchanged.
            IdentifiableConfig selected = new IdSelectorDialog(this, installerEditor.getProject()).selectById(null);
            if (selected != null) {
                // The ID is wrapped in double quotes, so an ID abc is inserted as "abc".
                textArea.setSelectedText("\"" + selected.getId() + "\"");
            }
        });
        menuBar.addMenu(idMenu, ActionMenuBar.DEFAULT_GROUP);
        setJMenuBar(menuBar);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // The flag must be set before hiding, because hiding the window returns control to
            // showDialog, which reads it.
            accepted = true;
            setVisible(false);
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttonPanel = new JPanel(new MigLayout("insets dialog", "push[][]"));
        buttonPanel.add(okButton, "tag ok");
        buttonPanel.add(cancelButton, "tag cancel");
        getContentPane().add(editor, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Shows the dialog; returns the edited text, or null if it was cancelled.
     */
    public String showDialog() {
        // Cleared on each call, so a dialog that was accepted before and is then closed by Cancel
        // or the window frame returns null.
        accepted = false;
        setVisible(true);
        return accepted ? textArea.getText() : null;
    }

    /**
     * Inserts variables as ${prefix:name} references.
     */
    private static class VariableTextArea extends EditorTextArea implements VariableFormatter {
    }
}
