package com.install4j.config.launcher;

import com.install4j.config.Project;

/**
 * A launcher as one media file builds it: the project's launcher, or a launcher the build makes
 * up, such as the installer's own.
 */
public class LauncherVariant {
    private final Project project;
    private final com.melmedor.launcher.LauncherConfig launcherConfig;
    private String id;
    private final String name;
    private final String menuName;
    private final boolean hidden;
    private final boolean startService;
    private final FileContent desktopFileSettings;
    private final FileContent serviceFileSettings;
    private final LauncherSettings applicationSettings = new LauncherSettings();

    /**
     * A launcher that is not in the project, with default integration settings.
     */
    public LauncherVariant(Project project, com.melmedor.launcher.LauncherConfig launcherConfig) {
        this.project = project;
        this.launcherConfig = launcherConfig;
        id = "";
        name = "";
        menuName = "";
        hidden = false;
        startService = false;
        desktopFileSettings = new FileContent("");
        serviceFileSettings = new FileContent("");
    }

    /**
     * The project's launcher, with a copy of its executable, so the variant can be changed
     * without affecting the project.
     */
    public LauncherVariant(Project project, LauncherConfig launcher) {
        this.project = project;
        this.launcherConfig = launcher.getMelmeDorConfig().copy();
        id = launcher.getId();
        name = launcher.getName(false);
        menuName = launcher.getMenuName(false);
        hidden = launcher.isHidden();
        startService = launcher.isStartService();
        desktopFileSettings = new FileContent(launcher.getDesktopFileContent(false));
        serviceFileSettings = new FileContent(launcher.getServiceFileContent(false));
    }

    public com.melmedor.launcher.LauncherConfig getLauncherConfig() {
        return launcherConfig;
    }

    /**
     * The ID of the launcher, as it is shown to the user and used in extension variable names.
     */
    public String getDisplayedId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The display name; the executable's name when none is set.
     */
    public String getName(boolean resolve) {
        return name.isEmpty() ? launcherConfig.getExecutable().getName(resolve) : resolve(name, resolve);
    }

    public String getMenuName(boolean resolve) {
        return resolve(menuName, resolve);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isStartService() {
        return startService;
    }

    /**
     * The executable's path relative to the installation directory, with '/' separators.
     */
    public String getExecutablePath(boolean resolve) {
        String directory = launcherConfig.getExecutable().getDirectory(resolve).replace('\\', '/');
        while (directory.endsWith("/")) {
            directory = directory.substring(0, directory.length() - 1);
        }
        String fileName = launcherConfig.getExecutable().getFileName(resolve);
        return directory.isEmpty() ? fileName : directory + "/" + fileName;
    }

    public FileContent getDesktopFileSettings() {
        return desktopFileSettings;
    }

    public FileContent getServiceFileSettings() {
        return serviceFileSettings;
    }

    public LauncherSettings getApplicationSettings() {
        return applicationSettings;
    }

    private String resolve(String text, boolean resolve) {
        return resolve ? project.replaceVariables(text) : text;
    }

    /**
     * Extra lines for a generated configuration file, as key=value lines.
     */
    public class FileContent {
        private final String content;

        FileContent(String content) {
            this.content = content;
        }

        public String getContent(boolean resolve) {
            return resolve(content, resolve);
        }
    }
}
