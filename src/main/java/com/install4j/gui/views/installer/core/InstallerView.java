package com.install4j.gui.views.installer.core;

import com.install4j.gui.Project;
import com.install4j.gui.views.installer.actions.ActionPropertyTable;
import com.install4j.gui.views.installer.configtree.GroupPropertyTable;
import com.install4j.gui.views.installer.screens.ScreenPropertyTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The property sheets of the installer section, one tab each for applications, screens, actions
 * and groups.
 */
public class InstallerView extends JPanel {
    private final ApplicationPropertyTable applicationTable = new ApplicationPropertyTable();
    private final ScreenPropertyTable screenTable = new ScreenPropertyTable();
    private final ActionPropertyTable actionTable = new ActionPropertyTable();
    private final GroupPropertyTable groupTable = new GroupPropertyTable();

    /**
     * The project is not needed for the sheets and may be null, as when help topics are generated.
     */
    public InstallerView(Project project) {
        super(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Application", new JScrollPane(applicationTable));
        tabbedPane.addTab("Screen", new JScrollPane(screenTable));
        tabbedPane.addTab("Action", new JScrollPane(actionTable));
        tabbedPane.addTab("Group", new JScrollPane(groupTable));
        add(tabbedPane, BorderLayout.CENTER);
    }

    public ApplicationPropertyTable getApplicationTable() {
        return applicationTable;
    }

    public ScreenPropertyTable getScreenTable() {
        return screenTable;
    }

    public ActionPropertyTable getActionTable() {
        return actionTable;
    }

    public GroupPropertyTable getGroupTable() {
        return groupTable;
    }
}
