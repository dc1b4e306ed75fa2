package com.install4j.gui.views.installer.core;

import com.install4j.gui.Project;
import com.install4j.gui.views.installer.actions.ActionLibraryTree;
import com.install4j.gui.views.installer.configtree.GroupLibraryTree;
import com.install4j.gui.views.installer.screens.ScreenLibraryTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The property sheets of the installer section, one tab each for applications, screens, actions
 * and groups.
 */
public class InstallerView extends JPanel {
    private final ApplicationLibraryTree applicationTree = new ApplicationLibraryTree();
    private final ScreenLibraryTree screenTree = new ScreenLibraryTree();
    private final ActionLibraryTree actionTree = new ActionLibraryTree();
    private final GroupLibraryTree groupTree = new GroupLibraryTree();

    /**
     * The project is not needed for the sheets and may be null, as when help topics are generated.
     */
    public InstallerView(Project project) {
        super(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Application", new JScrollPane(applicationTree));
        tabbedPane.addTab("Screen", new JScrollPane(screenTree));
        tabbedPane.addTab("Action", new JScrollPane(actionTree));
        tabbedPane.addTab("Group", new JScrollPane(groupTree));
        add(tabbedPane, BorderLayout.CENTER);
    }

    public ApplicationLibraryTree getApplicationTree() {
        return applicationTree;
    }

    public ScreenLibraryTree getScreenTree() {
        return screenTree;
    }

    public ActionLibraryTree getActionTree() {
        return actionTree;
    }

    public GroupLibraryTree getGroupTree() {
        return groupTree;
    }
}
