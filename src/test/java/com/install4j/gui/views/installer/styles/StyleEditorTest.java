/*
 * Writes a small project file with two styles, opens it in a new project frame and drives the
 * Styles tab. The first step, on the event thread, selects the second style and makes it the
 * default, and the settings are then read directly. The reset button is clicked later, so that the
 * confirmation dialog can be answered from the test thread. The test then polls until a single
 * style remains.
 */
package com.install4j.gui.views.installer.styles;

import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.StyleConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.media.Pages;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Styles tab of the Project view makes the selected style the default, and resets the styles
 * to one new default style after the user confirms.
 */
class StyleEditorTest {
    /**
     * Template for one style element: the first %s is the id and the second is the name.
     */
    private static final String STYLE = "<config type=\"STYLE\" id=\"%s\" name=\"%s\" beanClass=\"com.install4j.runtime.beans.styles.FormStyle\"><serializedBean/></config>";

    @Test
    void setAsDefaultAndResetChangeTheStyles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("styles.install4j");
        // Two styles, id 91 named Plain and id 92 named Blue, with 91 as the default, so the
        // switch to 92 can be seen.
        Files.writeString(file, "<install4j version=\"8.0\" formatVersion=\"8\"><styles defaultStyle=\"91\">"
                + String.format(STYLE, "91", "Plain") + String.format(STYLE, "92", "Blue") + "</styles></install4j>");
        try {
            Project frame = Pages.onEdt(Project::new);
            StyleEditor editor = Pages.onEdt(() -> {
                frame.openProject(file.toFile());
                StyleEditor styles = Pages.find(frame.getRootViewPanel().getView(ProjectView.class), StyleEditor.class, e -> true);
                // Index 1 is the Blue style, id 92.
                Pages.find(styles, JList.class, list -> true).setSelectedIndex(1);
                Pages.find(styles, JButton.class, button -> "Set As Default".equals(button.getText())).doClick();
                return styles;
            });
            ConfigSettings settings = ConfigSettings.of(frame.getProject());
            assertEquals("92", settings.getDefaultStyleId());

            SwingUtilities.invokeLater(() -> Pages.find(editor, JButton.class, button -> "Reset Styles To Default".equals(button.getText())).doClick());
            Dialog confirm = Pages.dialog("Reset Styles");
            SwingUtilities.invokeLater(() -> Pages.find(confirm, JOptionPane.class, pane -> true).setValue(JOptionPane.OK_OPTION));
            // Polls up to 100 times at 50 ms for the reset to leave exactly one style.
            for (int i = 0; i < 100 && settings.getStyles().size() != 1; i++) {
                Thread.sleep(50);
            }
            List<String> names = Pages.onEdt(() -> settings.getStyles().stream().map(StyleConfig::toString).collect(Collectors.toList()));
            assertEquals(List.of("Default style"), names);
            // After the reset, the default id points at the one remaining style.
            assertEquals(settings.getStyles().get(0).getId(), settings.getDefaultStyleId());
        } finally {
            Pages.disposeWindows();
        }
    }
}
