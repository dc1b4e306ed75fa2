/*
 * Drives the text editor dialog for a form screen's title through its menus and reads back the
 * stored property. The @BeforeEach method builds the project on the event thread, then clicks Edit
 * Text... later on that thread, so that the test thread is free to wait for the dialog. Each test
 * does the same with a menu item and its chooser dialog. acceptedTitle then polls for the inserted
 * text, presses OK and polls the property table. The fields carry the editor, the dialog and its
 * text area between these steps and are set anew for each test.
 */
package com.install4j.gui.views.installer.editor;

import com.install4j.config.beans.ConfigBean;
import com.install4j.gui.Project;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;
import com.install4j.gui.views.installer.configtree.InstallerEditor;
import com.install4j.gui.views.media.Pages;
import com.install4j.gui.views.settings.CompilerVariablesView;
import com.welneria.editor.text.EditorTextArea;

import java.awt.Container;
import java.awt.Dialog;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The installer editor's text editor for the selected text property: its menus insert a variable
 * reference and the quoted ID of a configuration component at the caret, and OK stores the text.
 */
class TextPropertyDialogTest {
    private InstallerEditor editor;
    private JDialog dialog;
    private EditorTextArea textArea;

    /**
     * Defines the compiler variable "edition" in the general settings, then opens the text editor
     * on the title of a new form screen, with the caret after the text.
     */
    @BeforeEach
    void editScreenTitle() throws Exception {
        editor = Pages.onEdt(() -> {
            Project frame = new Project();
            frame.openProject(null);
            CompilerVariablesView variablesStep = Pages.find(frame.getRootViewPanel(), CompilerVariablesView.class, v -> true);
            JTable variables = Pages.find(variablesStep, JTable.class, t -> true);
            click(variablesStep, "Add");
            // getCellEditor is used without a null check, so this needs the Add click to leave a
            // cell in editing; editing is stopped before the name is set in row 0, column 0.
            variables.getCellEditor().stopCellEditing();
            variables.setValueAt("edition", 0, 0);
            ProjectView view = frame.getRootViewPanel().getView(ProjectView.class);
            click(view, "Add Application");
            InstallerEditor installerEditor = Pages.find(view, InstallerEditor.class, e -> true);
            click(installerEditor, "Add Screen");
            // Row 0 of the property table is taken as the title: the dialog waited for is titled
            // "title", and acceptedTitle reads row 0, column 1.
            Pages.find(installerEditor, BeanPropertyTable.class, table -> true).setRowSelectionInterval(0, 0);
            return installerEditor;
        });
        SwingUtilities.invokeLater(() -> click(editor, "Edit Text..."));
        dialog = (JDialog) Pages.dialog("title");
        textArea = Pages.onEdt(() -> {
            EditorTextArea area = Pages.find(dialog, EditorTextArea.class, a -> true);
            // With the caret at the end, each insertion is appended, so every expected result
            // starts with the original "Form".
            area.setCaretPosition(area.getText().length());
            return area;
        });
    }

    @AfterEach
    void close() throws Exception {
        Pages.disposeWindows();
    }

    /**
     * The compiler variable just defined in the general settings chosen from the list, then a key
     * typed into the editable list and kept with OK.
     */
    @Test
    void insertVariablePutsAReferenceToTheChosenVariable() throws Exception {
        SwingUtilities.invokeLater(() -> menuItem("Insert Variable", "Insert Compiler Variable").doClick());
        Dialog chooser = Pages.dialog("Insert compiler variable");
        Pages.onEdt(() -> {
            JOptionPane pane = Pages.find(chooser, JOptionPane.class, p -> true);
            Pages.find(pane, javax.swing.JComboBox.class, c -> true).setSelectedItem("edition");
            // Setting the pane's value closes its dialog, just as an OK press would.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        SwingUtilities.invokeLater(() -> menuItem("Insert Variable", "Insert Localization Key").doClick());
        Dialog keyChooser = Pages.dialog("Insert localization key");
        Pages.onEdt(() -> {
            JOptionPane pane = Pages.find(keyChooser, JOptionPane.class, p -> true);
            Pages.find(pane, JTextField.class, f -> true).setText("my.key");
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // "Form", then the compiler variable reference, then the localization key reference, in
        // the order the two menus were used.
        assertEquals("Form${compiler:edition}${i18n:my.key}", acceptedTitle());
    }

    @Test
    void theIdSelectorInsertsTheQuotedIdOfTheChosenComponent() throws Exception {
        ConfigBean screen = (ConfigBean) editor.getConfig().getBeanConfigs().get(0);
        SwingUtilities.invokeLater(() -> menuItem("Insert ID", "Insert ID...").doClick());
        Dialog selector = Pages.dialog("Select ID of Configuration Component");
        Pages.onEdt(() -> {
            JTree tree = Pages.find(selector, JTree.class, t -> true);
            for (int row = 0; row < tree.getRowCount(); row++) {
                // Rows are matched by the identity of the node's user object with the screen bean;
                // the loop has no break, so the last matching row stays selected.
                if (((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject() == screen) {
                    tree.setSelectionRow(row);
                }
            }
            click(selector, "OK");
            return null;
        });
        assertEquals("Form\"" + screen.getId() + "\"", acceptedTitle());
    }

    /**
     * Closes the text editor with OK, once its text has changed, and returns the stored title.
     */
    private String acceptedTitle() throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, until the queued insertion reaches
        // the text area.
        for (int i = 0; i < 100 && textArea.getText().equals("Form"); i++) {
            Thread.sleep(50);
        }
        Pages.onEdt(() -> {
            click(dialog, "OK");
            return null;
        });
        BeanPropertyTable<?> properties = Pages.onEdt(() -> Pages.find(editor, BeanPropertyTable.class, table -> true));
        String title = "Form";
        // Polls the stored value in the same way; if it never changes, "Form" is returned and the
        // caller's assertion fails with that value.
        for (int i = 0; i < 100 && "Form".equals(title); i++) {
            Thread.sleep(50);
            title = Pages.onEdt(() -> (String) properties.getValueAt(0, 1));
        }
        return title;
    }

    private JMenuItem menuItem(String menuText, String itemText) {
        JMenuBar menuBar = dialog.getJMenuBar();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            // Only a menu whose text matches is searched; null menus and null items, which JMenu
            // returns for separators, are skipped.
            for (int j = 0; menu != null && menuText.equals(menu.getText()) && j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && itemText.equals(menu.getItem(j).getText())) {
                    return menu.getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + itemText);
    }

    private static void click(Container container, String text) {
        Pages.find(container, JButton.class, button -> text.equals(button.getText())).doClick();
    }
}
