package com.install4j.gui.views;

import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.Project;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows which project is open and the application it describes.
 */
public class ProjectView extends ViewBase {
    private final JLabel fileLabel = new JLabel();
    private final JLabel applicationLabel = new JLabel();

    public ProjectView(Project frame) {
        super(frame, "Project", "Project");
        setLayout(new MigLayout("wrap 2", "[][grow]"));
        add(new JLabel("Project file:"));
        add(fileLabel);
        add(new JLabel("Application:"));
        add(applicationLabel);
    }

    @Override
    public void reload() {
        ProjectConfig project = getProject();
        if (project == null) {
            fileLabel.setText("");
            applicationLabel.setText("");
        } else {
            fileLabel.setText(project.getFile() == null || project.isUntitled() ? "(not saved yet)" : project.getFile().getPath());
            InstallerSettings settings = project.getInstallerSettings();
            applicationLabel.setText(settings.getFullName(false) + " " + settings.getVersion(false));
        }
    }
}
