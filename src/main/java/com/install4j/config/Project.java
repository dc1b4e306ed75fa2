package com.install4j.config;

import com.install4j.config.component.ComponentRegistry;
import com.install4j.config.files.DistributionFiles;
import com.install4j.config.launcher.LaunchersConfig;
import com.install4j.config.jre.JavaVersionKey;
import com.install4j.config.options.ProjectRef;
import com.install4j.config.options.ProjectRefs;
import com.install4j.config.variables.CompilerVariables;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.config.media.MediaFile;
import com.melmedor.config.AbstractProject;
import com.melmedor.config.items.LanguageSettings;
import com.melmedor.variables.VariableLookup;
import com.welneria.common.selection.model.ValueSet;
import com.welneria.internal.util.Preferences;

import org.jdom2.JDOMException;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The project model that settings screens and builds work with. ProjectConfig is its only
 * subclass; this class holds the general settings parts, which are registered with the project
 * format and so read and written with every load and save, and the project that is open in the
 * program.
 */
public abstract class Project extends AbstractProject {
    private static final ValueSet<JavaVersionKey> JAVA_VERSION_VALUE_SET = () -> EnumSet.allOf(JavaVersionKey.class);
    private static ProjectConfig current;
    private static ProjectConfig empty;

    private final InstallerSettings installerSettings;
    private final CompilerVariables compilerVariables;
    private final ProjectRefs includes;
    private final UpdateSettings updateSettings;
    private final MediaFileSet mediaFileSet;
    private final ComponentRegistry componentRegistry;
    private final LaunchersConfig launchersConfig;
    private final DistributionFiles distributionFiles;
    private final RunState runState = new RunState();
    private Preferences preferences = new Preferences();
    private com.welneria.internal.form.FormSettings formSettings;

    protected Project() {
        ProjectConfig config = getConfig();
        installerSettings = new InstallerSettings(this);
        compilerVariables = new CompilerVariables(this);
        includes = new ProjectRefs(config);
        updateSettings = new UpdateSettings(this);
        mediaFileSet = new MediaFileSet(this);
        componentRegistry = new ComponentRegistry(this);
        launchersConfig = new LaunchersConfig(this);
        distributionFiles = new DistributionFiles(this);
        getFormat().addPart(installerSettings);
        getFormat().addPart(compilerVariables);
        getFormat().addPart(includes);
        getFormat().addPart(updateSettings);
        getFormat().addPart(mediaFileSet);
        getFormat().addPart(componentRegistry);
        getFormat().addPart(launchersConfig);
        getFormat().addPart(distributionFiles);
    }

    /**
     * The project open in the program. While none is open, an empty project with default
     * settings, so that the settings the program reads from it (form layout, preferences, edition)
     * are always there.
     */
    public static synchronized ProjectConfig getInstance() {
        if (current == null) {
            if (empty == null) {
                empty = new ProjectConfig();
            }
            return empty;
        }
        return current;
    }

    /**
     * Called by the program when it opens or closes a project.
     */
    public static void setInstance(ProjectConfig project) {
        current = project;
    }

    /**
     * Loads the project file at path, or a new project from the default template for null.
     */
    public static Project create(String path) throws IOException, JDOMException {
        return ProjectConfig.loadFromPath(path);
    }

    /**
     * The Java version requirements that JRE bundling choices are checked against.
     */
    public static ValueSet<JavaVersionKey> getJavaVersionValueSet() {
        return JAVA_VERSION_VALUE_SET;
    }

    /**
     * True if the licensed edition is the Multi-Platform Edition; only the licence decides it.
     */
    public final boolean isMultiPlatformEdition() {
        return GlobalSettings.getInstance().isProjectSettingEnabled();
    }

    public final boolean isMultiPlatform() {
        return isMultiPlatformEdition();
    }

    public ProjectConfig getConfig() {
        return (ProjectConfig) this;
    }

    public abstract ProjectSettings getCurrentSettings();

    public abstract ApplicationsSettings getApplicationsSettings();

    public InstallerSettings getInstallerSettings() {
        return installerSettings;
    }

    /**
     * The same object as getInstallerSettings, under the name build code uses.
     */
    public InstallerSettings getBuildSettings() {
        return installerSettings;
    }

    /**
     * The same object as getInstallerSettings, under the name media code uses.
     */
    public InstallerSettings getGeneralSettings() {
        return installerSettings;
    }

    /**
     * The same object as getInstallerSettings, under the name JRE bundle code uses.
     */
    public InstallerSettings getApplicationConfig() {
        return installerSettings;
    }

    /**
     * The same object as getInstallerSettings, under the name package builders use.
     */
    public InstallerSettings getApplicationInfo() {
        return installerSettings;
    }

    /**
     * The principal language of the installers, with the messages of its localization file.
     */
    public LanguageSettings getPrincipalLanguage() {
        return new LanguageSettings(installerSettings);
    }

    public CompilerVariables getCompilerVariables() {
        return compilerVariables;
    }

    /**
     * The projects merged into this one.
     */
    public ProjectRefs getIncludes() {
        return includes;
    }

    public UpdateSettings getUpdateSettings() {
        return updateSettings;
    }

    public MediaFileSet getMediaFileSet() {
        return mediaFileSet;
    }

    public ComponentRegistry getComponentRegistry() {
        return componentRegistry;
    }

    public LaunchersConfig getLaunchersConfig() {
        return launchersConfig;
    }

    /**
     * The files the media files install.
     */
    public DistributionFiles getDistributionFiles() {
        return distributionFiles;
    }

    public boolean isIncludeDisabledMedia() {
        return mediaFileSet.isIncludeDisabledMedia();
    }

    public boolean isModularRuntimeDefault() {
        return installerSettings.isModularRuntimeDefault();
    }

    public RunState getRunState() {
        return runState;
    }

    /**
     * The variable resolver of the settings in effect for the calling thread.
     */
    public VariableResolver getVariableResolver() {
        return getCurrentSettings().getVariableResolver();
    }

    /**
     * A copy of the current variable resolver for work that runs on another thread.
     */
    public VariableResolver getRuntimeVariables() {
        return new VariableResolver(getVariableResolver());
    }

    /**
     * Makes resolver the one in effect for the calling thread, e.g. a copy from
     * getRuntimeVariables; null returns the thread to the project's settings.
     */
    public void setVariableResolver(VariableResolver resolver) {
        getConfig().setCurrentSettings(resolver == null ? null : new ProjectSettings(getConfig(), resolver));
    }

    /**
     * Looks up compiler variables through the variable resolver in effect.
     */
    public VariableLookup getVariableLookup() {
        return new VariableLookup(this);
    }

    /**
     * Makes the media file of context the one that media-specific variables refer to; null returns
     * to project-wide resolution.
     */
    public void setCurrentContext(BuildContext context) throws com.melmedor.errors.LauncherException {
        getVariableResolver().initialize(context);
    }

    public Project openMergedProject(ProjectRef ref) throws IOException {
        return getConfig().loadApplication(ref);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The form layout settings of the project's panels, created on first use.
     */
    public com.welneria.internal.form.FormSettings getSettings() {
        if (formSettings == null) {
            formSettings = new com.welneria.internal.form.FormSettings();
        }
        return formSettings;
    }

    /**
     * State of a running build that is not stored in the project.
     */
    public static class RunState {
        private final boolean skipTiming = Boolean.getBoolean("install4j.skipTiming");

        /**
         * Set with the system property install4j.skipTiming, for builds whose output must not
         * depend on the time.
         */
        public boolean isSkipTiming() {
            return skipTiming;
        }
    }
}
