/*
 * Shows one installer editor tab for each application of the open project, followed by a Styles
 * tab, and lets the user add applications. reload rebuilds all tabs from the project's application
 * list, keeping the editors list in the same order as their tabs, and applyData asks every editor
 * to commit its edits. Adding an application, or any editor reporting a modification, marks the
 * project modified. The constructor calls reload before any project is loaded, so the view starts
 * empty with the add button disabled.
 */
package com.install4j.gui.views;

import com.install4j.config.ProjectConfig;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ApplicationKind;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.gui.Project;
import com.install4j.gui.views.installer.configtree.InstallerEditor;
import com.install4j.gui.views.installer.styles.StyleEditor;
import com.install4j.jdkdownload.ProjectData;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.beans.applications.InstallerApplication;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

/**
 * The installer part of the open project: an installer editor for each of its applications and
 * the editor of its styles. Edits go straight into the project and mark it as modified.
 */
public class ProjectView extends ViewBase {
    private final JLabel fileLabel = new JLabel();
    private final JButton addApplicationButton = new JButton("Add Application");
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final List<InstallerEditor> editors = new ArrayList<>();

    public ProjectView(Project frame) {
        super(frame, "Project", "Project");
        setLayout(new MigLayout("wrap 3", "[][grow][]", "[][grow,fill]"));
        add(new JLabel("Project file:"));
        add(fileLabel);
        add(addApplicationButton);
        add(tabbedPane, "span 3, grow");
        addApplicationButton.addActionListener(e -> addApplication());
        reload();
    }

    @Override
    public void reload() {
        // Tabs and the editors list are cleared together, so a repeated reload never keeps stale
        // editors that applyData would still commit.
        tabbedPane.removeAll();
        editors.clear();
        ProjectConfig project = getProject();
        // addApplication reads getProject() without a null check, so the button is enabled only
        // while a project is open.
        addApplicationButton.setEnabled(project != null);
        if (project == null) {
            fileLabel.setText("");
            return;
        }
        fileLabel.setText(project.getFile() == null || project.isUntitled() ? "(not saved yet)" : project.getFile().getPath());
        for (ApplicationConfig application : ConfigSettings.of(project).getApplications()) {
            addEditor(application);
        }
        tabbedPane.addTab("Styles", new StyleEditor(project));
    }

    @Override
    public void applyData(ProjectData projectData) {
        for (InstallerEditor editor : editors) {
            editor.commitChanges();
        }
    }

    /**
     * Adds the installer application if the project has none, otherwise a custom application.
     */
    private void addApplication() {
        ProjectConfig project = getProject();
        // The first application added becomes the installer and takes the fixed INSTALL id; once
        // one exists, each further application is a custom one.
        boolean hasInstaller = project.getInstallerSettings().getApplication(ApplicationKind.INSTALL) != null;
        ApplicationConfig application = new ApplicationConfig(project, hasInstaller ? new CustomApplication() : new InstallerApplication());
        if (!hasInstaller) {
            application.setId(ApplicationKind.INSTALL.getId());
        }
        ConfigSettings.of(project).getApplications().add(application);
        project.setModified(true);
        tabbedPane.setSelectedComponent(addEditor(application));
    }

    private InstallerEditor addEditor(ApplicationConfig application) {
        InstallerEditor editor = new InstallerEditor(getFrame(), application);
        editor.addPropertyChangeListener(InstallerEditor.PROPERTY_MODIFIED, e -> getProject().setModified(true));
        editors.add(editor);
        // The index editors.size() - 1 places the new tab after the existing editor tabs but
        // before Styles: with two editors already shown, the third goes to index 2 and Styles
        // moves to 3. During reload Styles has not been added yet, so the tabs simply append.
        tabbedPane.insertTab(application.toString(), null, editor, null, editors.size() - 1);
        return editor;
    }
}
