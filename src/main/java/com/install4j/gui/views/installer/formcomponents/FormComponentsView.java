package com.install4j.gui.views.installer.formcomponents;

import com.install4j.gui.Project;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The property sheets of form components and of their layout groups.
 */
public class FormComponentsView extends JPanel {
    private final FormComponentPropertyTable formComponentTable = new FormComponentPropertyTable();
    private final FormComponentGroupPropertyTable formComponentGroupTable = new FormComponentGroupPropertyTable();

    /**
     * Project and container are not needed for the sheets and may be null, as when help topics
     * are generated.
     */
    public FormComponentsView(Project project, FormContainer container) {
        super(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Form Component", new JScrollPane(formComponentTable));
        tabbedPane.addTab("Layout Group", new JScrollPane(formComponentGroupTable));
        add(tabbedPane, BorderLayout.CENTER);
    }

    public FormComponentPropertyTable getFormComponentTable() {
        return formComponentTable;
    }

    public FormComponentGroupPropertyTable getFormComponentGroupTable() {
        return formComponentGroupTable;
    }
}
