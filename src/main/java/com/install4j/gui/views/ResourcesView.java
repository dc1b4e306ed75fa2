/*
 * Lists by name the projects that the open project includes, refilled from the project each time
 * reload is called.
 */
package com.install4j.gui.views;

import com.install4j.config.ProjectConfig;
import com.install4j.config.options.ProjectRef;
import com.install4j.gui.Project;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Lists the other projects whose contents the open project merges.
 */
public class ResourcesView extends ViewBase {
    private final DefaultListModel<String> model = new DefaultListModel<>();

    public ResourcesView(Project frame) {
        super(frame, "Resources", "Resources");
        setLayout(new MigLayout("wrap 1", "[grow]", "[][grow]"));
        add(new JLabel("Merged projects:"));
        add(new JScrollPane(new JList<>(model)), "grow");
    }

    @Override
    public void reload() {
        // Clearing first keeps a repeated reload from listing a project twice; with no project
        // open the list stays empty.
        model.clear();
        ProjectConfig project = getProject();
        if (project != null) {
            for (ProjectRef ref : project.getIncludes().getRefs()) {
                model.addElement(ref.getName(false));
            }
        }
    }
}
