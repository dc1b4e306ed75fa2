package com.install4j;

import com.welneria.internal.license.FloatingLicenseClient;
import com.welneria.internal.license.License;
import com.melmedor.AbstractApplication;
import com.install4j.config.GlobalSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.options.ActivationDialog;
import com.install4j.gui.Project;
import com.install4j.launcher.Platform;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The IDE as a running program: its version and links, where it is installed and keeps its
 * per-user files, the licence check at start, and the main window.
 */
public class Install4JApplication extends AbstractApplication {
    public static final String VERSION = "8.0";
    public static final String BUILD_NUMBER = "8000";
    /**
     * Replaced by the release build; a development build keeps the token.
     */
    public static final String BUILD_DATE = "@BUILD_DATE@";
    public static final String PRODUCT_TITLE = ProjectConfig.PRODUCT_NAME;
    public static final URL WEBSITE_URL = url("https://www.example.com/");
    public static final URL PRODUCT_URL = WEBSITE_URL;
    public static final URL COMPANY_URL = url("https://www.example.com/company/");

    private static final String RESOURCE_DIR = "resource";
    private static final HelpSystem HELP_SYSTEM = new HelpSystem();
    private static Install4JApplication instance;
    private static boolean guiMode;

    private final File installationDirectory;
    private Project mainWindow;

    private Install4JApplication(File installationDirectory) {
        this.installationDirectory = installationDirectory != null ? installationDirectory : findInstallationDirectory();
    }

    public static synchronized Install4JApplication getInstance() {
        if (instance == null) {
            instance = new Install4JApplication(null);
        }
        return instance;
    }

    /**
     * Sets the program up without its window, for the command-line tools. A null directory means
     * the directory the program runs from.
     */
    public static synchronized void initApplication(File installationDirectory) {
        instance = new Install4JApplication(installationDirectory);
    }

    public static void init(File installationDirectory) {
        initApplication(installationDirectory);
    }

    public static void setGuiMode(boolean guiMode) {
        Install4JApplication.guiMode = guiMode;
    }

    public static boolean isTestMode() {
        return Boolean.getBoolean("install4j.testMode");
    }

    /**
     * True while the program runs as an evaluation.
     */
    public static boolean isDemoMode() {
        return GlobalSettings.getInstance().getLicense().isEvaluation();
    }

    /**
     * Makes the per-user settings live in the given directory, as inside an installer.
     */
    public static void setUpSettingsDirectory(File directory) {
        setSettingsDirectoryOverride(directory);
    }

    /**
     * The VM options file of the installed program.
     */
    public static String getVmOptionsLocation() {
        return new File(getInstance().getInstallationDirectory(), "bin/install4j.vmoptions").getPath();
    }

    public static String getVmOptionsFile() {
        return getVmOptionsLocation();
    }

    /**
     * Loads the per-user settings and checks the licence: with none stored, the evaluation starts
     * or goes on. The settings are saved at once, so the start of the evaluation is kept even if
     * the program does not end normally.
     */
    public void initialize() {
        GlobalSettings.getInstance().getLicense().check();
        saveSettings();
    }

    /**
     * Opens the main window, after asking for a licence when the one in force is not valid. A
     * project file given as the first argument is opened.
     */
    public void start(String[] args) {
        SwingUtilities.invokeLater(() -> {
            License license = GlobalSettings.getInstance().getLicense();
            if (!license.isValid()) {
                new ActivationDialog(null).showDialog();
                if (!license.isValid()) {
                    JOptionPane.showMessageDialog(null, License.getStatusMessage(license.getStatus()), PRODUCT_TITLE, JOptionPane.ERROR_MESSAGE);
                    exit();
                    return;
                }
                saveSettings();
            }
            mainWindow = new Project();
            mainWindow.setVisible(true);
            if (args.length > 0) {
                mainWindow.openProject(new File(args[0]));
            }
        });
    }

    public void exit() {
        FloatingLicenseClient.releaseAll();
        saveSettings();
        if (guiMode) {
            System.exit(0);
        }
    }

    public Window getMainWindow() {
        return mainWindow;
    }

    public boolean isRestrictedMode() {
        return Boolean.getBoolean("install4j.restrictedMode");
    }

    /**
     * Names the running program to a floating licence server.
     */
    public String getLicenseContext() {
        return PRODUCT_TITLE + " " + VERSION;
    }

    @Override
    public String getProductName() {
        return PRODUCT_TITLE;
    }

    public boolean isCommandLineMode() {
        return !guiMode;
    }

    public boolean isConsoleMode() {
        return isCommandLineMode();
    }

    /**
     * A command-line run downloads over one connection at a time.
     */
    public boolean isSingleDownloadConnection() {
        return isCommandLineMode();
    }

    /**
     * Whether dialogs can be shown, for example to ask for a password during a build.
     */
    public boolean isGuiAvailable() {
        return guiMode && !GraphicsEnvironment.isHeadless();
    }

    /**
     * The media output directory given on a command line, which overrides the project's. This
     * program's window and Gradle task give none.
     */
    public String getMediaOutputDirectory() {
        return null;
    }

    /**
     * The Apple ID given on a command line for notarization; none here.
     */
    public String getAppleId() {
        return null;
    }

    /**
     * The notarization password given on a command line; none here.
     */
    public String getAppleIdPassword() {
        return null;
    }

    /**
     * Key store passwords given on a command line, by platform; none here.
     */
    public Map<Platform, String> getKeyStorePasswords() {
        return Collections.emptyMap();
    }

    public HelpSystem getHelpSystem() {
        return HELP_SYSTEM;
    }

    /**
     * Applies changed per-user settings to the open windows.
     */
    public void updateSettings() {
        if (mainWindow != null) {
            SwingUtilities.updateComponentTreeUI(mainWindow);
        }
    }

    /**
     * The project open in the main window if it was loaded from the given path, else null.
     */
    public ProjectConfig getOpenProject(String path) throws IOException {
        ProjectConfig project = mainWindow != null ? mainWindow.getProject() : null;
        if (project == null || project.getFile() == null) {
            return null;
        }
        return project.getFile().getCanonicalFile().equals(new File(path).getCanonicalFile()) ? project : null;
    }

    public File getInstallationDirectory() {
        return installationDirectory;
    }

    /**
     * The templates and other files the program reads; next to the classes in a development
     * build, under the installation directory otherwise.
     */
    public File getResourceDirectory() {
        URL template = Install4JApplication.class.getResource("/" + RESOURCE_DIR + "/template.install4j");
        if (template != null && "file".equals(template.getProtocol())) {
            try {
                return new File(template.toURI()).getParentFile();
            } catch (URISyntaxException ignored) {
            }
        }
        return new File(installationDirectory, RESOURCE_DIR);
    }

    public File getSettingsDirectory() {
        return GlobalSettings.getInstance().getSettingsDirectory();
    }

    /**
     * Downloaded JDKs and created JRE bundles are kept here, the bundles being the per-user store.
     */
    public File getJreCacheDirectory() {
        return new File(getSettingsDirectory(), GlobalSettings.JRES_DIR);
    }

    private void saveSettings() {
        try {
            GlobalSettings.getInstance().save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The launcher names the installation directory; without it, the directory above the one the
     * classes are loaded from.
     */
    private static File findInstallationDirectory() {
        String directory = System.getProperty("install4j.installationDir");
        if (directory != null) {
            return new File(directory);
        }
        try {
            File codeSource = new File(Install4JApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return codeSource.getAbsoluteFile().getParentFile();
        } catch (URISyntaxException | SecurityException e) {
            return new File(System.getProperty("user.dir"));
        }
    }

    /**
     * Where the help topics are published.
     */
    public static class HelpSystem {
        public String getTopicUrl(String topicId) {
            return PRODUCT_URL + "help/" + topicId + ".html";
        }
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
