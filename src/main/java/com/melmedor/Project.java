package com.melmedor;

import com.melmedor.config.ConfigModel;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.format.ConfigFormat;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads and writes config files and remembers the directory last used for them.
 */
public final class Project {
    public static final String PRODUCT_NAME = "melmedor";
    public static final String VERSION = "10.0.1";
    public static final String FILE_SUFFIX = ".melmedor";
    private static final String ROOT_ELEMENT = "melmedorConfig";
    private static final String LAST_DIRECTORY = "lastDirectory";
    private static final Project INSTANCE = new Project();

    private final Preferences preferences = Preferences.userNodeForPackage(Project.class);
    private String projectLocation;
    private boolean loadError;

    private Project() {
    }

    public static Project getInstance() {
        return INSTANCE;
    }

    public ProjectConfig load(File file) throws IOException {
        Document document;
        try {
            document = new ConfigFormat().load(file);
        } catch (JDOMException e) {
            throw new IOException(file + " is not a valid config file: " + e.getMessage(), e);
        }
        Element root = document.getRootElement();
        if (!root.getName().equals(ROOT_ELEMENT)) {
            throw new IOException(file + " is not a " + PRODUCT_NAME + " config file");
        }
        ProjectConfig config = new ProjectConfig(new ConfigModel());
        try {
            config.readXml(root);
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        config.setFile(file.getAbsoluteFile());
        rememberDirectory(file);
        return config;
    }

    /**
     * Loads the config file the program was started with. If it cannot be loaded, the error is
     * printed, kept for hasLoadError and null is returned.
     */
    public ProjectConfig loadStartupConfig(File file) {
        projectLocation = file.getPath();
        try {
            return load(file);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            loadError = true;
            return null;
        }
    }

    /**
     * Writes config to file, which becomes its config file.
     */
    public void save(ProjectConfig config, File file) throws IOException {
        Element root = new Element(ROOT_ELEMENT);
        root.setAttribute("version", VERSION);
        config.writeXml(root);
        new ConfigFormat().save(new Document(root), file);
        config.setFile(file.getAbsoluteFile());
        rememberDirectory(file);
    }

    public File getProjectFile(ProjectConfig config) {
        return config.getFile();
    }

    public void setProjectFile(File projectFile, ProjectConfig config) {
        config.setFile(projectFile);
    }

    public boolean hasLoadError() {
        return loadError;
    }

    /**
     * The path of the config file given at start, null if there was none.
     */
    public String getProjectLocation() {
        return projectLocation;
    }

    /**
     * Where file choosers for config files open: the directory of the config file last loaded or
     * saved, or the working directory.
     */
    public File getLastDirectory() {
        return new File(preferences.get(LAST_DIRECTORY, System.getProperty("user.dir")));
    }

    private void rememberDirectory(File file) {
        preferences.put(LAST_DIRECTORY, file.getAbsoluteFile().getParent());
    }

    /**
     * Writes the remembered directory to the user's preferences store.
     */
    public void shutdown() {
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            System.err.println("Cannot store preferences: " + e.getMessage());
        }
    }
}
