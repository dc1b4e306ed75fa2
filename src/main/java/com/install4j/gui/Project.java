/*
 * Main IDE window that owns the one open ProjectConfig, mirrors it into the global ProjectConfig
 * instance and shows it through the root view panel. Opening, saving, building and closing first
 * push the views' edits into the project with applyData. Opening and exiting go through
 * closeProject, which may ask to save and can cancel the whole operation. Menu actions are kept in
 * a map keyed by their class, and updateActions enables saving and building only while a project
 * is open. The constructor also records the window for static lookup.
 */
package com.install4j.gui;

import com.welneria.internal.gui.DialogOwner;
import com.melmedor.config.ConfigRoot;
import com.melmedor.wizard.components.TextFieldWrapper;
import com.install4j.DialogUtil;
import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.options.ActivationDialog;
import com.install4j.gui.actions.ProjectAction;
import com.install4j.gui.jrebundle.JreBundleWizard;
import com.install4j.gui.views.ExecutionView;
import com.install4j.jdkdownload.ProjectData;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The IDE's main window. It holds the open project, shows it in the root view panel and offers
 * the project, build and help actions.
 */
public class Project extends JFrame implements DialogOwner, TextFieldWrapper {
    public static final String PROJECT_EXTENSION = "install4j";

    /**
     * Set by every constructor call, so with several windows it holds the last one created.
     */
    private static Project currentProject;

    /**
     * Filled once by createActions before the menu bar is built; createMenuBar, getAction and
     * updateActions expect each registered class key to be present.
     */
    private final Map<Class<? extends Action>, Action> actions = new HashMap<>();
    private final RootViewPanel rootViewPanel;
    private ProjectConfig project;
    /**
     * Start folder for the file chooser; it moves after each accepted choice and after each
     * project opened from a file.
     */
    private File lastDirectory = new File(System.getProperty("user.dir"));
    private File outputDirectory;

    public Project() {
        super(Install4JApplication.PRODUCT_TITLE);
        currentProject = this;
        // The actions must exist before createMenuBar reads them from the map.
        createActions();
        setJMenuBar(createMenuBar());
        rootViewPanel = new RootViewPanel(this);
        setContentPane(rootViewPanel);
        // Closing the window goes through exit, so unsaved changes can be saved or the close
        // cancelled.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(new Dimension(1100, 760));
        setLocationRelativeTo(null);
        // Runs after the root view panel exists, because updateActions asks it for the execution
        // view; with no project yet, save and build start disabled.
        updateActions();
    }

    /**
     * The main window, once it has been created.
     */
    public static Project getCurrentProject() {
        return currentProject;
    }

    public RootViewPanel getRootViewPanel() {
        return rootViewPanel;
    }

    /**
     * The open project, or null while none is open.
     */
    public ProjectConfig getProject() {
        return project;
    }

    @Override
    public Window getOwnerWindow() {
        return this;
    }

    /**
     * Returns the same field as getProject, getConfig and getBaseConfig.
     */
    public ProjectConfig getProjectConfig() {
        return project;
    }

    public ProjectConfig getConfig() {
        return project;
    }

    /**
     * Marks the open project as changed, so closing it asks to save.
     */
    public void setModified(boolean modified) {
        // Without an open project the flag is dropped.
        if (project != null) {
            project.setModified(modified);
        }
    }

    /**
     * The open project as the root that config entries belong to.
     */
    public ConfigRoot getBaseConfig() {
        return project;
    }

    @Override
    public JComponent decorate(JTextField textField, boolean fileMode) {
        // The text field is returned unchanged, with no decoration added.
        return textField;
    }

    /**
     * Where the last JRE bundle was written; null before the first.
     */
    public File getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public File getLastDirectory() {
        return lastDirectory;
    }

    public void setLastDirectory(File lastDirectory) {
        this.lastDirectory = lastDirectory;
    }

    public <T extends Action> T getAction(Class<T> actionClass) {
        // Returns null for any class that createActions did not register.
        return actionClass.cast(actions.get(actionClass));
    }

    /**
     * Enables the actions that need an open project.
     */
    public void updateActions() {
        boolean open = project != null;
        actions.get(SaveAction.class).setEnabled(open);
        actions.get(SaveAsAction.class).setEnabled(open);
        // Build also stays disabled while the execution view reports a running build, so build
        // must call this again after starting one.
        actions.get(ProjectAction.class).setEnabled(open && !getExecutionView().isBuilding());
    }

    /**
     * Opens the project file, or a new project from the template when file is null.
     */
    public void openProject(File file) {
        // When the user cancels the save prompt, the current project stays open and nothing is
        // loaded.
        if (!closeProject()) {
            return;
        }
        try {
            // A null path is passed for a new project, which loadFromPath turns into the template
            // project.
            ProjectConfig loaded = ProjectConfig.loadFromPath(file != null ? file.getPath() : null);
            // The global instance is set before the views load, because UI code such as the
            // progress panel reads its form settings through ProjectConfig.getInstance().
            ProjectConfig.setInstance(loaded);
            project = loaded;
            rootViewPanel.loadData(new ProjectData(project));
            rootViewPanel.activateViews();
            if (file != null) {
                // Only a real file moves the chooser's start folder; a new project leaves it as it
                // was.
                lastDirectory = file.getAbsoluteFile().getParentFile();
            }
            updateTitle();
        } catch (Exception e) {
            DialogUtil.showMessage(this, "Could not open project", String.valueOf(e.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
        // Runs after success and failure alike, so the actions match whether a project ended up
        // open.
        updateActions();
    }

    /**
     * Writes the views' edits into the project and saves it. An untitled project asks for a file.
     */
    public boolean saveProject(File file) {
        // Needs an open project, since project is used without a null check; the save actions are
        // enabled only while one is open. Edits are applied before any file prompt, so they stay
        // in the project even if the prompt is cancelled.
        rootViewPanel.applyData(new ProjectData(project));
        // An explicit file wins; otherwise an untitled or file-less project prompts for a file,
        // and a cancelled prompt returns false without saving.
        if (file == null && (project.isUntitled() || project.getFile() == null)) {
            file = chooseProjectFile(true);
            if (file == null) {
                return false;
            }
        }
        try {
            project.save(file != null ? file : project.getFile());
            // The save re-anchored relative paths to the new file; the views show them anew.
            rootViewPanel.reloadViews();
            updateTitle();
            return true;
        } catch (Exception e) {
            DialogUtil.showMessage(this, "Could not save project", String.valueOf(e.getMessage()), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public void build() {
        if (project != null) {
            // Edits are pushed into the project first, so the build uses what the views currently
            // show.
            rootViewPanel.applyData(new ProjectData(project));
            getExecutionView().startBuild();
            // Re-evaluates the build action against the execution view's building state.
            updateActions();
        }
    }

    public void createJreBundle(Window owner) {
        new JreBundleWizard(owner, this).setVisible(true);
    }

    public void exit() {
        // Only a completed close disposes the window and ends the application; a cancelled prompt
        // keeps everything open.
        if (closeProject()) {
            dispose();
            Install4JApplication.getInstance().exit();
        }
    }

    /**
     * Asks about unsaved changes. Returns false when the user cancels.
     */
    private boolean closeProject() {
        if (project == null) {
            return true;
        }
        // Edits still held in the views reach the project before its modified flag is checked.
        rootViewPanel.applyData(new ProjectData(project));
        if (project.isModified()) {
            int answer = JOptionPane.showConfirmDialog(this, "The project has been modified. Save the changes?", Install4JApplication.PRODUCT_TITLE, JOptionPane.YES_NO_CANCEL_OPTION);
            // Cancel, closing the dialog, or a failed or cancelled save aborts the close; No
            // discards the changes and goes on.
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION || (answer == JOptionPane.YES_OPTION && !saveProject(null))) {
                return false;
            }
        }
        // The window's project and the global instance are cleared together, so both agree that
        // none is open, and the title falls back to the product name.
        rootViewPanel.deactivateViews();
        project = null;
        ProjectConfig.setInstance(null);
        updateTitle();
        return true;
    }

    private ExecutionView getExecutionView() {
        return rootViewPanel.getView(ExecutionView.class);
    }

    private void updateTitle() {
        // With a file named demo.install4j the title is "demo.install4j - " followed by the
        // product title. A project without a file or flagged untitled shows "Untitled", and with
        // no project open the title is the product title alone.
        String name = project == null ? null : project.getFile() == null || project.isUntitled() ? "Untitled" : project.getFile().getName();
        setTitle(name == null ? Install4JApplication.PRODUCT_TITLE : name + " - " + Install4JApplication.PRODUCT_TITLE);
    }

    private File chooseProjectFile(boolean save) {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("Project files (*." + PROJECT_EXTENSION + ")", PROJECT_EXTENSION));
        // A cancelled or failed dialog returns null and leaves lastDirectory unchanged.
        if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        lastDirectory = file.getAbsoluteFile().getParentFile();
        // Only a saved name without any dot gets the extension: "setup" becomes "setup.install4j",
        // while "setup.v2" is kept as typed; names chosen for opening are never changed.
        return save && !file.getName().contains(".") ? new File(file.getPath() + "." + PROJECT_EXTENSION) : file;
    }

    private void createActions() {
        actions.put(NewAction.class, new NewAction());
        actions.put(OpenAction.class, new OpenAction());
        actions.put(SaveAction.class, new SaveAction());
        actions.put(SaveAsAction.class, new SaveAsAction());
        // ProjectAction gets this window; updateActions relies on the SaveAction, SaveAsAction and
        // ProjectAction entries existing.
        actions.put(ProjectAction.class, new ProjectAction(this));
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(actions.get(NewAction.class));
        fileMenu.add(actions.get(OpenAction.class));
        fileMenu.add(actions.get(SaveAction.class));
        fileMenu.add(actions.get(SaveAsAction.class));
        fileMenu.addSeparator();
        fileMenu.add(new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        menuBar.add(fileMenu);

        JMenu buildMenu = new JMenu("Build");
        buildMenu.add(actions.get(ProjectAction.class));
        menuBar.add(buildMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new AbstractAction("Enter License Key...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The settings are saved after the dialog closes, whether or not a key was
                // entered.
                new ActivationDialog(getRootPane()).showDialog();
                try {
                    GlobalSettings.getInstance().save();
                } catch (IOException ex) {
                    DialogUtil.showMessage(Project.this, "Could not save the settings", ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        helpMenu.add(new AbstractAction("About...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new AboutPanel(Project.this).setVisible(true);
            }
        });
        menuBar.add(helpMenu);
        return menuBar;
    }

    private class NewAction extends AbstractAction {
        NewAction() {
            super("New Project");
            // getMenuShortcutKeyMaskEx gives the platform's menu shortcut modifier, Ctrl or
            // Command.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, getToolkit().getMenuShortcutKeyMaskEx()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Null asks openProject for a new project from the template, after the usual close
            // prompt.
            openProject(null);
        }
    }

    private class OpenAction extends AbstractAction {
        OpenAction() {
            super("Open Project...");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, getToolkit().getMenuShortcutKeyMaskEx()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File file = chooseProjectFile(false);
            // A cancelled chooser opens nothing and keeps the current project.
            if (file != null) {
                openProject(file);
            }
        }
    }

    private class SaveAction extends AbstractAction {
        SaveAction() {
            super("Save Project");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, getToolkit().getMenuShortcutKeyMaskEx()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Null lets saveProject reuse the project's file or prompt for one.
            saveProject(null);
        }
    }

    private class SaveAsAction extends AbstractAction {
        SaveAsAction() {
            super("Save Project As...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File file = chooseProjectFile(true);
            // Save As always prompts, so it writes to the chosen file even when the project
            // already has one.
            if (file != null) {
                saveProject(file);
            }
        }
    }
}
