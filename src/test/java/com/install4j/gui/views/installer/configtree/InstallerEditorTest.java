package com.install4j.gui.views.installer.configtree;

import com.install4j.gui.Project;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.media.Pages;
import com.welneria.internal.gui.navigation.RowNavigation.Direction;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The installer editor of the Project view finds config rows by name, forward and back, wrapping
 * around at the ends of the tree.
 */
class InstallerEditorTest {
    @Test
    void findWalksTheRowsBothWaysWithWrapAround() throws Exception {
        try {
            List<Integer> selected = Pages.onEdt(() -> {
                InstallerEditor editor = newApplication();
                // rows: 0 FormScreen, 1 RunScriptAction, 2 Screen group, 3 a FormScreen in the group
                for (String button : List.of("Add Screen", "Add Action", "Add Screen Group", "Add Screen")) {
                    click(editor, button);
                }
                Pages.find(editor, JTextField.class, field -> true).setText("form");
                List<Integer> rows = new ArrayList<>();
                editor.getTree().clearSelection();
                for (Direction direction : List.of(Direction.NEXT, Direction.NEXT, Direction.NEXT, Direction.PREVIOUS, Direction.PREVIOUS)) {
                    editor.find(direction);
                    rows.add(editor.getTree().getSelectedRow());
                }
                editor.getTree().clearSelection();
                editor.find(Direction.PREVIOUS);
                rows.add(editor.getTree().getSelectedRow());
                return rows;
            });
            // from none: the first; on; wrap to the first; back: wrap to the last; on back; from none back: the last
            assertEquals(List.of(0, 3, 0, 3, 0, 3), selected);
        } finally {
            Pages.disposeWindows();
        }
    }

    /**
     * The installer editor of an application added in the Project view of a new project.
     */
    static InstallerEditor newApplication() {
        Project frame = new Project();
        frame.openProject(null);
        ProjectView view = frame.getRootViewPanel().getView(ProjectView.class);
        click(view, "Add Application");
        return Pages.find(view, InstallerEditor.class, editor -> true);
    }

    static void click(Container container, String text) {
        Pages.find(container, JButton.class, button -> text.equals(button.getText())).doClick();
    }
}
