/*
 * Builds a new project with an application and one form screen on the event thread, then works
 * with that screen's customizer strip. The summary label is checked before and after two
 * components are added in the form editor. The preview dialog is then searched for showing text
 * fields. Buttons that open dialogs are clicked later on the event thread, so that the test thread
 * can wait for the dialog with Pages.dialog. The finally block disposes the windows even when an
 * assertion fails.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.gui.Project;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.installer.configtree.InstallerEditor;
import com.install4j.gui.views.media.Pages;
import com.jidesoft.swing.StyledLabel;

import java.awt.Container;
import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The strip above a form screen's properties counts its form components, configures them in the
 * form editor and previews the form.
 */
class FormComponentsCustomizerPanelTest {
    @Test
    void aScreensFormComponentsAreCountedConfiguredAndPreviewed() throws Exception {
        try {
            FormComponentsCustomizerPanel strip = Pages.onEdt(() -> {
                Project frame = new Project();
                frame.openProject(null);
                ProjectView view = frame.getRootViewPanel().getView(ProjectView.class);
                click(view, "Add Application");
                InstallerEditor editor = Pages.find(view, InstallerEditor.class, e -> true);
                click(editor, "Add Screen");
                return editor.getCustomizerPanel();
            });
            StyledLabel summary = Pages.find(strip, StyledLabel.class, label -> true);
            assertEquals("Contains no form components", summary.getText());

            SwingUtilities.invokeLater(() -> click(strip, "Configure"));
            Dialog formEditor = Pages.dialog("Form Components");
            Pages.onEdt(() -> {
                click(formEditor, "Add Vertical Group");
                click(formEditor, "Add Text Field");
                click(formEditor, "OK");
                return null;
            });
            // The label changes only after OK; this polls up to 100 times at 50 ms while its text
            // still contains "no".
            for (int i = 0; i < 100 && summary.getText().contains("no"); i++) {
                Thread.sleep(50);
            }
            // the group and the text field in it
            assertEquals("Contains 2 form components", summary.getText());

            SwingUtilities.invokeLater(() -> click(strip, "Preview"));
            Dialog preview = Pages.dialog("Preview: FormScreen");
            assertEquals(1, Pages.onEdt(() -> {
                int fields = 0;
                // Counts the showing text fields by index until Pages.showing returns null; one is
                // expected, the field added inside the group.
                while (Pages.showing(preview, JTextField.class, fields) != null) {
                    fields++;
                }
                preview.dispose();
                return fields;
            }));
        } finally {
            Pages.disposeWindows();
        }
    }

    private static void click(Container container, String text) {
        Pages.find(container, JButton.class, button -> text.equals(button.getText())).doClick();
    }
}
