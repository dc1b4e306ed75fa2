package com.welneria.editor.text;

import com.welneria.internal.gui.actionbar.ActionMenuBar;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultEditorKit;

/**
 * Scrollable editor around an EditorTextArea. While the editor is active, its host window adds the
 * editor's menus to its menu bar with addActions and takes them away again with removeActions.
 */
public class TextEditor extends JPanel {
    private final EditorTextArea textArea;
    private final JMenu editMenu;

    public TextEditor(EditorTextArea textArea) {
        super(new BorderLayout());
        this.textArea = textArea;
        textArea.setEditor(this);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        editMenu = createEditMenu();
    }

    public EditorTextArea getTextArea() {
        return textArea;
    }

    public void addActions(ActionMenuBar menuBar) {
        menuBar.addGroup(ActionMenuBar.DEFAULT_GROUP);
        menuBar.addMenu(editMenu, ActionMenuBar.DEFAULT_GROUP);
    }

    public void removeActions(ActionMenuBar menuBar) {
        menuBar.removeMenu(editMenu);
    }

    private JMenu createEditMenu() {
        JMenu menu = new JMenu("Edit");
        menu.add(createItem(DefaultEditorKit.cutAction, "Cut"));
        menu.add(createItem(DefaultEditorKit.copyAction, "Copy"));
        menu.add(createItem(DefaultEditorKit.pasteAction, "Paste"));
        menu.addSeparator();
        menu.add(createItem(DefaultEditorKit.selectAllAction, "Select All"));
        return menu;
    }

    private JMenuItem createItem(String actionKey, String text) {
        Action action = textArea.getActionMap().get(actionKey);
        JMenuItem item = new JMenuItem(action);
        item.setText(text);
        // The text area's actions act on the focused text component; the menu must not take the
        // focus away from it.
        item.setFocusable(false);
        return item;
    }
}
